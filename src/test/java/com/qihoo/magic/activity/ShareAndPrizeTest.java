package com.qihoo.magic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.magic.account.AccountHelper;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import localserver.ActivityApiServer;
import magic.AccountInfo;
import magic.ApullAppAdManager;
import magic.PromotionManager;

/**
 * Sharing, the share-prize gallery, the invitation code and the promotion page, against the
 * activity server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndPrizeTest {

    @Before
    public void startServer() throws Exception {
        ActivityApiServer.start();
    }

    @After
    public void signOut() throws Exception {
        Field current = AccountHelper.class.getDeclaredField("currentAccount");
        current.setAccessible(true);
        current.set(null, null);
        RuntimeEnvironment.getApplication().getSharedPreferences("acc", 0).edit().clear().commit();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String issueCode(String qid, int uses) throws Exception {
        InputStream in = new URL("http://api.example/activity/test/issue?qid=" + qid + "&uses=" + uses).openStream();
        return new Scanner(in).next();
    }

    static void signIn(String qid) {
        AccountInfo info = new AccountInfo();
        info.userId = qid;
        info.userName = "user" + qid;
        info.token = "Q" + qid;
        AccountHelper.saveAccount(RuntimeEnvironment.getApplication(), info);
    }

    private static String redeem(String code) throws Exception {
        final InvitationCodeInputActivity activity = Robolectric.setupActivity(InvitationCodeInputActivity.class);
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.edit_invitation_code)).setText(code);
        activity.findViewById(R.id.btn_confirm_exchange).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void invitationCodeGrantsThreeAdFreeDaysAndCloses() throws Exception {
        String code = issueCode("q1", 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invitation_code_pass), redeem(code));
        Thread.sleep(2);   // the period's start is exclusive: it begins the next millisecond
        assertTrue(ApullAppAdManager.getInstance().isNoAdPeriod());
    }

    @Test
    public void invitationCodeRejectsUnknownUsedUpAndRepeatedDevice() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.error_invitation_code), redeem("NOPE"));
        String used = issueCode("q1", 0);
        assertEquals(app.getString(R.string.error_invitation_code), redeem(used));
        redeem(issueCode("q1", 5));
        assertEquals(app.getString(R.string.device_id_repeat), redeem(issueCode("q2", 5)));
    }

    @Test
    public void prizeGalleryShowsSharesGrantsPrizeOnceAndReportsIt() throws Exception {
        signIn("q7");
        redeem(issueCode("q7", 1));
        org.robolectric.android.controller.ActivityController<SharePrizeGalleryActivity> controller =
                Robolectric.buildActivity(SharePrizeGalleryActivity.class).setup();
        final SharePrizeGalleryActivity activity = controller.get();
        final String one = activity.getString(R.string.txt_share_success_count, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return one.contentEquals(((TextView) activity.findViewById(R.id.txt_share_success_count)).getText());
            }
        });
        Dialog prize = ShadowDialog.getLatestDialog();
        assertNotNull(prize);
        assertTrue(activity.findViewById(R.id.btn_share).isEnabled());
        assertEquals(1L, Pref.getDefaultSharedPreferences().getLong("prize_callback_prize_level", -1));

        // The next visit reports the delivered level first; the server then lists no prize.
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Pref.getDefaultSharedPreferences().contains("prize_callback_prize_level")
                        || Pref.getDefaultSharedPreferences().getLong("prize_callback_prize_level", -1) == 0;
            }
        });
        assertEquals(prize, ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.btn_share).performClick();
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void prizeFetchedAfterTheUserLeftOpensNoDialog() throws Exception {
        signIn("q8");
        redeem(issueCode("q8", 1));
        Robolectric.buildActivity(SharePrizeGalleryActivity.class).setup().get().finish();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Pref.getSharedPreferences("prize_gallery_cache").getInt("pg_share_num", 0) == 1;
            }
        });
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareSignedOutUsesDefaultsAndNeedsTheChatApp() throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        ShareActivity activity = Robolectric.setupActivity(ShareActivity.class);
        assertTrue(activity.findViewById(R.id.btn_login).isShown());

        activity.findViewById(R.id.layout_share_to_session).performClick();
        assertEquals(activity.getString(R.string.wx_isnt_installed), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.layout_share_to_qqzone).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        assertEquals(1, sent.getIntExtra("cflag", 0));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://app.example/"));

        activity.findViewById(R.id.view_blank).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSignedInFetchesTheInviteLink() throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        signIn("q9");
        final ShareActivity activity = Robolectric.setupActivity(ShareActivity.class);
        assertFalse(activity.findViewById(R.id.btn_login).isShown());
        activity.findViewById(R.id.layout_share_to_qq).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://app.example/invite?qid=q9"));
        assertEquals(0, sent.getIntExtra("cflag", 0));
    }

    @Test
    public void promotionConfirmOpensTargetAndIsNotShownAgain() throws Exception {
        java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("promotion_config.json", 0);
        out.write(("{\"id\":\"promo1\",\"imageUrl\":\"http://images.example/promo.png\",\"buttonText\":\"Go\","
                + "\"targetUrl\":\"http://app.example/promo\"}").getBytes("UTF-8"));
        out.close();
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        PromotionManager.Promotion p = PromotionManager.loadPromotion(host);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromotedOperationActivity.class).putExtra("promotion", p);
        Activity activity = Robolectric.buildActivity(PromotedOperationActivity.class, intent).setup().get();
        assertEquals("Go", ((TextView) activity.findViewById(R.id.btn_confirm)).getText().toString());
        activity.findViewById(R.id.btn_confirm).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://app.example/promo"), opened.getData());
        assertEquals("com.qihoo.magic.BrowserActivity", opened.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(PromotionManager.loadPromotion(host));
    }
}
