/*
 * Singleton that holds the loaded benefit cards and hands them out one at a time in rotation.
 * loadCards fills the list, and hasVisibleCard and isWeChatAvailable decide whether a card can be
 * shown. nextCard picks the next card that is still useful, skipping installed apps and followed
 * accounts, and persists a rotation index. openItem acts on a chosen card and remembers an opened
 * account, so that the next nextCard call can report it if it has since been followed.
 */
package magic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.magic.DockerApplication;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.List;

public class MultiFuncManager {
    private static volatile MultiFuncManager instance;
    private static String INDEX_KEY = "MULTI_FUNC_INDEX";

    public static MultiFuncManager getInstance() {
        if (instance == null) {
            synchronized (MultiFuncManager.class) {
                if (instance == null) {
                    instance = new MultiFuncManager();
                }
            }
        }

        return instance;
    }

    private MultiFuncManager() {
    }

    public void loadCards() {
        // The loader runs inside a runnable posted to the main thread, so cards stays null until
        // that runnable has run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cards = MultiFuncConfigLoader.loadCards();
            }
        });
    }

    /**
     * All four conditions must hold. Evaluation short-circuits, so the process and card checks run
     * only when the package is known to the plugin manager.
     */
    public boolean isWeChatAvailable() {
        return LanroVex.pluginManager().getPackageInfo("com.tencent.mm", 0) != null
                && PluginStateChecker.isFullyExitDisabled()
                && PluginStateChecker.isWeChatRunning()
                && hasVisibleCard();
    }

    public boolean hasVisibleCard() {
        boolean ret = false;

        if (cards != null && cards.size() > 0) {
            for (BenefitData itemData : cards) {
                // Any account card counts as visible, because followed accounts were dropped at
                // load time. An app card counts only while its package is not installed.
                if (itemData.getType() == 1) {
                    ret = true;
                    break;
                }
                if (itemData.getType() == 2) {
                    String pkg = ((AppDownloadInfo) itemData.getData()).getPackageName();

                    if (!isPackageInstalled(pkg)) {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    private List<BenefitData> cards;

    /**
     * Starts at the stored index, wrapped with modulo, and walks forward past installed apps and
     * followed accounts. A card of any other type is returned at once. Example with 3 cards and
     * stored index 5: the walk starts at 5 % 3 = 2. If every card is skipped, the loop stops on
     * revisiting the start with found equal to the size, returns null and saves nothing.
     */
    public BenefitData nextCard() {
        BenefitData ret = null;

        if (cards != null) {
            int cnt = cards.size();
            if (cnt > 0) {
                SharedPreferences sp = Pref.getSharedPreferences(null);
                int index = sp.getInt(INDEX_KEY, 0);
                int found = 0;
                while (true) {
                    if (index >= cnt) {
                        index = index % cnt;
                    }
                    BenefitData itemData = cards.get(index);

                    if (itemData.getType() == 2) {
                        // 过滤一下，安装过的应用不再显示在前面的位置
                        String pkg = ((AppDownloadInfo) itemData.getData()).getPackageName();

                        if (isPackageInstalled(pkg)) {
                            // found counts the skipped cards, so this break fires only after all
                            // cnt cards have been skipped.
                            if (found >= cards.size()) {
                                break;
                            }
                        } else {
                            ret = itemData;
                            break;
                        }
                    } else if (itemData.getType() == 1){
                        // 过滤一下，已经关注过的公众号不再显示在前面的位置
                        String account = (String) itemData.getData();
                        if(FollowAccountChecker.checkIfFollowAccount(DockerApplication.getAppContext(), account)) {
                            if (found >= cards.size()) {
                                break;
                            }
                        } else {
                            ret = itemData;
                            break;
                        }
                    } else {
                        ret = itemData;
                        break;
                    }

                    index++;
                    found++;
                }

                // An account opened through openItem is checked once, here. It is reported only if
                // it is now followed, and it is cleared either way.
                if (!TextUtils.isEmpty(pendingPackage)) {
                    if(FollowAccountChecker.checkIfFollowAccount(DockerApplication.getAppContext(), pendingPackage)) {
                        StatisticsReporter.reportFollowWechatAccount(pendingPackage);
                    }
                    pendingPackage = null;
                }

                // Stores the index after the returned card, at most once every 3000 ms. A stored
                // value past the end is wrapped on the next call.
                if (found != cards.size()) {
                    // 每3秒储存一次数据
                    long now = System.currentTimeMillis();
                    if (now - lastSaveTime > 3000) {
                        sp.edit().putInt(INDEX_KEY, index + 1).apply();
                        lastSaveTime = now;
                    }
                }
            }
        }

        return ret;
    }

    private static long lastSaveTime = 0;
    private String pendingPackage = null;

    /**
     * Account cards open the contact screen and are remembered for the follow report, and app
     * cards show the download prompt. Cards of other types do nothing.
     */
    public void openItem(Activity act, MultiFuncItem item) {
        if (item.getType() == 1) {
            pendingPackage = (String) item.getData();
            openContact(pendingPackage);
        } else if (item.getType() == 2) {
            AppDownloadInfo info = (AppDownloadInfo) item.getData();
            DownloadDialogs.showDownloadPrompt(act, info, null, null);
        }
    }

    private void openContact(String packageName) {
        Intent i = new Intent();
        i.putExtra("Contact_User", packageName);
        i.putExtra("force_get_contact", true);
        ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.profile.ui.ContactInfoUI");
        i.setComponent(cn);
        LanroVex.pluginManager().startMainActivityByService(i, null, -1, null, null);

        StatisticsReporter.reportClickWechatAccount(packageName);
    }

    /**
     * A missing package throws NameNotFoundException, which leaves ai null, so the method returns
     * false.
     */
    private boolean isPackageInstalled(String packageName) {
        ApplicationInfo ai = null;
        try {
            PackageManager pm = DockerApplication.getAppContext().getPackageManager();
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ai != null;
    }
}
