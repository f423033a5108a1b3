/*
 * Builds the list of benefit cards from the JSON array in multi_func_card_config.dat, then fetches
 * their icons in the background. Type 1 entries become account cards and are kept only while the
 * account is not yet followed. Type 2 entries become app-download cards that carry an
 * AppDownloadInfo, and entries of other types are dropped. downloadIcons writes each icon into the
 * OfficialAccount folder, in a file named by its MD5, and MultiFuncItem later reads icons from
 * that folder.
 */
package magic;

import android.os.Environment;
import android.text.TextUtils;

import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MultiFuncConfigLoader {
    public static List<BenefitData> loadCards() {
        List<BenefitData> cards = new ArrayList<>();

        // The folder is created here because the save paths of type 2 cards are built under it.
        String currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/360docker/";
        File dir = new File(currentPath);
        if (!dir.exists()) {
            dir.mkdir();
        }

        InputStream is = null;
        try {
            is = StreamSelector.openPreferredStream(DockerApplication.getAppContext(), "multi_func_card_config.dat");
            String jsonStr = StreamUtils.readString(is);
            JSONArray ja = new JSONArray(jsonStr);

            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // optInt gives 0 when "type" is missing, so such an entry matches neither branch
                // and is skipped.
                int type = jo.optInt("type");
                String name = jo.optString("name");
                String icon = jo.optString("iconUrl");
                String iconMd5 = jo.optString("iconMd5");
                JSONObject extrasObj = jo.optJSONObject("extras");

                if (type == 1) { //公众号
                    // optJSONObject returns null when "extras" is absent, and the exception that
                    // follows stops parsing as described above.
                    String pkg = extrasObj.optString("account");

                    // Followed accounts are filtered once, here at load time, which lets
                    // hasVisibleCard treat every type 1 card as visible.
                    if (!FollowAccountChecker.checkIfFollowAccount(DockerApplication.getAppContext(), pkg)) {
                        BenefitData itemData = new BenefitData(name, type, icon, iconMd5, pkg);
                        cards.add(itemData);
                    }
                } else if (type == 2) { //应用
                    String appName = extrasObj.optString("name");
                    String appUrl = extrasObj.optString("url");
                    String md5 = extrasObj.optString("md5");
                    long size = extrasObj.optLong("size");
                    int versionCode = extrasObj.optInt("versionCode", 0);
                    String versionName = extrasObj.optString("version");
                    String packageName = extrasObj.optString("packageName");
                    // The APK save path is the docker folder followed by the app name from extras.
                    String savePath = dir + File.separator + appName;
                    AppDownloadInfo info = new AppDownloadInfo(appName, savePath, appUrl,
                            md5, versionCode, size, versionName, null, packageName, false);
                    BenefitData itemData = new BenefitData(name, type, icon, iconMd5, info);

                    cards.add(itemData);
                }
            }

            downloadIcons(cards);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            FileUtils.closeQuietly(is);
        }

        return cards;
    }

    /**
     * Downloads on a new thread, so the caller gets its cards at once, and icons may arrive after
     * the items have been built.
     */
    private static void downloadIcons(final List<BenefitData> list) {
        if (list != null && list.size() > 0) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    File sdcard = Environment.getExternalStorageDirectory();
                    File docker = new File(sdcard, "360docker");

                    if (!docker.exists()) {
                        docker.mkdir();
                    }

                    File offcialAccount = new File(docker, "OfficialAccount");
                    if (!offcialAccount.exists()) {
                        offcialAccount.mkdir();
                    }

                    for (BenefitData itemData : list) {
                        // Cards that lack a URL or an MD5 are skipped, because the MD5 is used as
                        // the file name.
                        if (!TextUtils.isEmpty(itemData.getIconMd5()) && !TextUtils.isEmpty(itemData.getIconUrl())) {
                            File f = new File(offcialAccount, itemData.getIconMd5());
                            // An existing file is kept only if its digest equals the expected MD5;
                            // otherwise it is deleted and fetched again. A non-200 response leaves
                            // the newly created empty file in place, whose digest won't match, so
                            // the next run retries it.
                            if (f.exists()) {
                                String md5 = HexUtil.toHex(HashUtil.digestFile("MD5", f));
                                if (TextUtils.equals(md5, itemData.getIconMd5())) {
                                    continue;
                                } else {
                                    f.delete();
                                }
                            }
                            try {
                                f.createNewFile();
                                if (f.exists()) {
                                    DefaultHttpClient client = new DefaultHttpClient();
                                    HttpGet request = new HttpGet(itemData.getIconUrl());
                                    HttpResponse response = client.execute(request);
                                    if (response.getStatusLine().getStatusCode() == 200) {
                                        InputStream input = response.getEntity().getContent();
                                        FileOutputStream fos = new FileOutputStream(f);
                                        byte[] buffer = new byte[1024];
                                        int len;
                                        while ((len = input.read(buffer)) != -1) {
                                            fos.write(buffer, 0, len);
                                        }
                                        input.close();
                                        fos.close();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            t.start();
        }
    }

    private static final String TAG = MultiFuncConfigLoader.class.getSimpleName();
}
