package magic;

import android.content.Context;
import android.util.Log;

import com.qihoo.magic.ReleaseConfig;

import java.io.DataInputStream;

public class ChannelIdProvider {
    private static final String TAG = ChannelIdProvider.class.getSimpleName();
    private static int cachedCid = -1;

    /**
     * The lookup order is: memory, then the stored pref, then cid.dat, then the ZIP comment, then
     * 100001. Any value found outside the pref is saved there, so later runs skip the slower
     * sources.
     */
    public static int getChannelId(Context context) {
        // -1 marks "not loaded". Only non-negative values are served from the cache.
        if (cachedCid >= 0) {
            return cachedCid;
        } else {
            int cid = ChannelPref.loadCid();
            if (cid != -1) {
                if (ReleaseConfig.forceInternational) {
                    Log.d(TAG, "Init from Pref CID = " + cid);
                }

                cachedCid = cid;
                return cachedCid;
            } else {
                cid = readCidFromAssets(context);
                if (cid != -1) {
                    ChannelPref.saveCid(context, cid);
                    if (ReleaseConfig.forceInternational) {
                        Log.d(TAG, "Init from Assets CID = " + cid);
                    }

                    cachedCid = cid;
                    return cachedCid;
                } else {
                    cachedCid = ChannelFromZip.readCid(context);
                    if (cachedCid == -1) {
                        cachedCid = 100001;
                    }

                    ChannelPref.saveCid(context, cachedCid);
                    if (ReleaseConfig.forceInternational) {
                        Log.d(TAG, "Init from EOCD CID = " + cachedCid);
                    }

                    return cachedCid;
                }
            }
        }
    }

    private static int readCidFromAssets(Context context) {
        int cid = -1;
        DataInputStream dataInputStream = null;

        int result;
        try {
            dataInputStream = new DataInputStream(context.getAssets().open("cid.dat"));
            // Only the first line is parsed, with whitespace trimmed. An empty file, missing asset
            // or non-number returns -1.
            cid = Integer.parseInt(dataInputStream.readLine().trim());
            if (ReleaseConfig.forceInternational) {
                Log.d(TAG, "readChannelFromAssets cid = " + cid);
            }

            return cid;
        } catch (Exception e) {
            result = cid;
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception ignored) {
                }
            }

        }

        return result;
    }
}
