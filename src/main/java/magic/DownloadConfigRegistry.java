/*
 * Holds, for each module name, a list of AppDownloadInfo built once from
 * "file_download_config.dat". The file is opened through StreamSelector, which prefers the
 * internal copy when its timestamp is not older than the asset's. Each top-level JSON key is a
 * module whose array entries give name, url, md5, size and version. The local path of each entry
 * is the "360docker" folder on external storage plus the entry name. Nothing reloads the map after
 * construction.
 */
package magic;

import android.os.Environment;

import com.qihoo.magic.DockerApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadConfigRegistry {
    /**
     * Filled only by loadConfig. A module whose array is empty is never stored, so getDownloadList
     * returns null for it just as it does for an unknown module.
     */
    private HashMap<String, List<AppDownloadInfo>> downloadConfigs = new HashMap<>();

    private static volatile DownloadConfigRegistry instance;
    public static DownloadConfigRegistry getInstance() {
        // Double-checked locking. The volatile field makes sure a thread that sees a non-null
        // instance also sees its loaded map.
        if (instance == null) {
            synchronized (DownloadConfigRegistry.class) {
                if (instance == null) {
                    instance = new DownloadConfigRegistry();
                }
            }
        }

        return instance;
    }

    private DownloadConfigRegistry() {
        loadConfig();
    }

    public List<AppDownloadInfo> getDownloadList(String module) {
        return downloadConfigs.get(module);
    }

    private void loadConfig() {
        try {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/360docker/";
            File tmpDir = new File(dir);
            if (!tmpDir.exists()) {
                // mkdir creates only the last directory level, and its result is not checked.
                tmpDir.mkdir();
            }

            String content = StreamUtils.readToString(StreamSelector.openPreferredStream(DockerApplication.getAppContext(), "file_download_config.dat"));
            JSONObject object = new JSONObject(content);

            Iterator<String> moduleIter = object.keys();
            while(moduleIter.hasNext()) {
                // An exception part-way through stops the loop. Modules already stored stay in the
                // map, and later ones are skipped.
                String module = moduleIter.next();
                JSONArray configArray = object.getJSONArray(module);

                List<AppDownloadInfo> infos = new ArrayList<>();
                for (int i = 0, len = configArray.length(); i < len; i++) {
                    JSONObject item = configArray.getJSONObject(i);
                    // opt getters turn missing fields into "" for strings and 0 for size.
                    String name = item.optString("name");
                    String url = item.optString("url");
                    String md5 = item.optString("md5");
                    long size = item.optLong("size");
                    String version = item.optString("version");

                    String path = tmpDir + File.separator + name;
                    AppDownloadInfo info = new AppDownloadInfo(name, path, url, md5, 0, size, version, null, null, false);
                    infos.add(info);

                }

                if (infos.size() > 0) {
                    downloadConfigs.put(module, infos);
                }

            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
