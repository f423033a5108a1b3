/*
 * Converts between a JSON array of update entries stored in a file and a list of AppDownloadInfo
 * objects. parseUpdateList returns null for any failure: a missing path or file, a read error or
 * malformed JSON. It returns an empty list only for a valid array with no usable entries.
 * toJsonString writes the reverse form, but only name, md5, url, version and filesize. Package
 * name and version code therefore do not survive a round trip.
 */
package magic;

import android.content.Context;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateListParser {

    public static List<AppDownloadInfo> parseUpdateList(String filePath, Context context) {
        String jsonStr = null;
        if (filePath != null) {
            FileInputStream fis = null;
            try {
                File updateFile = new File(filePath);
                if (!updateFile.exists()) return null;
                fis = new FileInputStream(updateFile);
                jsonStr = StreamUtils.readToString(fis);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                StreamUtils.closeQuietly((Closeable) fis);
            }
        }
        // Reaching here with null means no path or a failed read, and the caller gets null rather
        // than an empty list.
        if (jsonStr == null) return null;
        List<AppDownloadInfo> updateList = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            updateList = new ArrayList<AppDownloadInfo>();
            String fileDir = context.getFilesDir().getAbsolutePath();
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                // Array elements that are not objects are skipped rather than failing the whole
                // list.
                jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    String name = jsonObject.optString("name");
                    String md5 = jsonObject.optString("md5");
                    int versionCode = jsonObject.optInt("vercode", 0);
                    String packageName = jsonObject.optString("pkgname");
                    String url = jsonObject.optString("url");
                    String version = jsonObject.optString("version");
                    // Unlike the opt calls, getString throws when filesize is missing, and that
                    // exception discards the entire list; a numeric value comes back as its
                    // decimal text.
                    String size = jsonObject.getString("filesize");
                    size = size.trim();
                    // Requires a non-empty name, md5 and size, while url, package name and version
                    // may be empty; the non-short-circuit | evaluates every test but gives the
                    // same result as ||.
                    if (!TextUtils.isEmpty(name) && !(TextUtils.isEmpty(md5) | TextUtils.isEmpty(size) | TextUtils.isEmpty(name))) {
                        // The local path is the files directory joined with the name; a size that
                        // is not a whole number makes parseLong throw, and the whole list becomes
                        // null.
                        updateList.add(new AppDownloadInfo(name, fileDir + File.separator + name, url, md5, versionCode, Long.parseLong(size), version, null, packageName, false));
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            updateList = null;
        }
        return updateList;
    }

    public static final String toJsonString(List<AppDownloadInfo> items) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < items.size(); ++i) {
            AppDownloadInfo model = items.get(i);
            JSONObject jsonObject = new JSONObject();

            String name = model.getName();
            String md5 = model.getMd5();
            String url = model.getUrl();
            String version = model.getVersion();
            long filesize = model.getFileSize();
            try {
                jsonObject.put("name", name);
                jsonObject.put("md5", md5);
                jsonObject.put("url", url);
                jsonObject.put("version", version);
                // filesize is written as a JSON number; parseUpdateList reads it back through
                // getString, which returns its decimal text.
                jsonObject.put("filesize", filesize);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }
}
