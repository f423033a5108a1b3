/*
 * Caches decoded bitmaps as PNG files named by the MD5 hex of the URL, between a faster layer
 * above and a loader below. On a miss it first asks the delegate to download straight into the
 * cache file. Only if that throws does it do a normal load followed by a save. A load may also
 * start a background thread that deletes files older than the age limit and then trims the
 * directory to the count limit. This happens at most once a day, going by a shared preference
 * timestamp. The file methods synchronize on the instance, so cleanup never overlaps a cache read
 * or write.
 */
package magic;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.PriorityQueue;

class DiskBitmapCache extends DelegatingBitmapLoader {
    private static final String TAG = DiskBitmapCache.class.getSimpleName();

    /**
     * Upper bound on .cache files left after trimming; files beyond it are removed oldest first by
     * lastModified.
     */
    private final int maxCount;
    private final long maxAgeMillis;
    private final String cacheDir;

    /**
     * cacheDir is concatenated with no separator, so a custom directory must end with '/' as the
     * default does; otherwise files land next to it with the directory name as a prefix, where
     * cleanup never lists them.
     */
    private String getCachePath(String url) {
        return cacheDir + Md5Util.md5HexOfString(url) + ".cache";
    }

    DiskBitmapCache(BitmapLoader delegate) {
        // Default limits are 100 files and 7 * 24 * 3600 * 1000 = 604800000 ms, seven days; the
        // product still fits in int before it widens to long.
        this(delegate, null, 100, 7 * 24 * 3600 * 1000);
    }

    DiskBitmapCache(BitmapLoader delegate, String cacheDir, int maxCount, long maxAgeMillis) {
        super(delegate);
        this.maxCount = maxCount;
        this.maxAgeMillis = maxAgeMillis;
        // A null or empty directory selects a folder under the external storage root.
        this.cacheDir = TextUtils.isEmpty(cacheDir)
                ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/360Docker/image/"
                : cacheDir;
    }

    /**
     * Returns null when no cache file exists; a file that exists but cannot be decoded also yields
     * null from BitmapFactory, which the caller treats as a miss.
     */
    private synchronized Bitmap loadCachedBitmap(String url) {
        final String name = getCachePath(url);
        File file = new File(name);
        if (file.exists() && file.isFile()) {
            return BitmapFactory.decodeFile(name);
        }
        return null;
    }

    private synchronized void saveBitmap(String url, Bitmap bm) {
        final String cachePath = getCachePath(url);
        // Creates the cache directory if cleanup or anything else removed it; an existing
        // directory is left as is.
        new File(cachePath).getParentFile().mkdirs();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cachePath);
            // Written as PNG, where the quality argument is ignored, so the cached copy is
            // lossless; a failure to open the file is swallowed and the save is simply skipped.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
        } finally {
            FileUtils.closeQuietly(fos);
        }
    }

    private synchronized void deleteExpiredFiles() {
        File dirFile = new File(cacheDir);
        if (!dirFile.exists() || !dirFile.isDirectory()) return;
        File[] files = dirFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getAbsolutePath().endsWith(".cache");
            }
        });
        if (files != null) {
            for (File file : files) {
                final long now = System.currentTimeMillis();
                final long modified = file.lastModified();
                // Any file last modified more than maxAgeMillis ago is removed; with the seven-day
                // default a file written eight days ago goes, one written six days ago stays.
                if (now - modified > maxAgeMillis) {
                    if (ReleaseConfig.forceInternational)
                        Log.d(TAG, "delete cache file " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    private synchronized void trimCacheFiles() {
        File dirFile = new File(cacheDir);
        if (!dirFile.exists() || !dirFile.isDirectory()) return;
        File[] files = dirFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getAbsolutePath().endsWith(".cache");
            }
        });

        // Trimming runs only when the count exceeds maxCount; both branches delete the diff oldest
        // files by lastModified and differ only in which heap is smaller to hold.
        if (files != null && files.length > maxCount) {
            PriorityQueue<File> queue;
            final int diff = files.length - maxCount;
            // Example with maxCount 100: 250 files give diff 150, so this branch keeps a min-heap
            // of at most 100 files, polling the oldest head whenever it grows past 100, which
            // deletes exactly 150 files and leaves the 100 newest.
            if (diff > maxCount) {
                queue = new PriorityQueue<File>(maxCount, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File) o1, (File) o2);
                    }

                    public int compareFiles(File f1, File f2) {
                        long delta = f1.lastModified() - f2.lastModified();
                        int sign = 0;
                        if (delta > 0)
                            sign = 1;
                        else if (delta < 0)
                            sign = -1;
                        return sign;
                    }
                });
                for (File file : files) {
                    queue.add(file);
                    if (queue.size() > maxCount) {
                        File toBeDelete = queue.poll();
                        if (ReleaseConfig.forceInternational)
                            Log.d(TAG, "delete cache file " + toBeDelete.getAbsolutePath());
                        toBeDelete.delete();
                    }
                }
            } else {
                // Example with maxCount 100: 130 files give diff 30; the reversed comparator puts
                // the newest file at the head, so polling past 30 entries discards newer files and
                // the queue ends holding the 30 oldest, which the loop below deletes.
                queue = new PriorityQueue<File>(diff, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File) o1, (File) o2);
                    }

                    public int compareFiles(File f1, File f2) {
                        long delta = f1.lastModified() - f2.lastModified();
                        int sign = 0;
                        if (delta > 0)
                            sign = 1;
                        else if (delta < 0)
                            sign = -1;
                        return sign * -1;
                    }
                });
                for (File file : files) {
                    queue.add(file);
                    if (queue.size() > diff)
                        queue.poll();
                }

                File file = null;
                while ((file = queue.poll()) != null) {
                    if (ReleaseConfig.forceInternational)
                        Log.d(TAG, "delete cache file " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    /**
     * Runs on a new thread so the loading call does not wait on directory scans; expiry goes first
     * so the count check only sees files that survived it.
     */
    private void scheduleCleanup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteExpiredFiles();
                trimCacheFiles();
            }
        }).start();
    }

    @Override
    public Bitmap loadBitmap(String url) {
        if (ReleaseConfig.forceInternational) Log.i(TAG, "fetch url");
        Bitmap b = loadCachedBitmap(url);
        if (b != null) {
            if (ReleaseConfig.forceInternational) Log.i(TAG, "match cache");
        } else {
            try {
                // The delegate writes the download straight to the cache path, and its result,
                // even null, is returned at once, skipping the recycle check below. Only an
                // exception, including a ClassCastException when the delegate is not a
                // DelegatingBitmapLoader, leads to the plain load and save.
                return ((DelegatingBitmapLoader) getDelegate()).loadBitmapWithFile(url, new File(getCachePath(url)));
            } catch (Exception e) {
            }
            b = super.loadBitmap(url);
            if (b != null) {
                saveBitmap(url, b);
            }
        }
        // try recycle
        SharedPreferences pref = Pref.getDefaultSharedPreferences();
        long now = System.currentTimeMillis();
        long lastRecycle = pref.getLong("bitmap_file_cache_recyle_timestamp", 0);
        // Cleanup fires when more than a day has passed since the stored time, or when the stored
        // time lies in the future after a clock change. The timestamp is written before the thread
        // starts, so later calls that day skip it.
        if (now - lastRecycle > AlarmManager.INTERVAL_DAY || lastRecycle > now) {
            pref.edit().putLong("bitmap_file_cache_recyle_timestamp", now).apply();
            // do recycle
            scheduleCleanup();
        }
        return b;
    }
}
