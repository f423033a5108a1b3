package com.qihoo360.mobilesafe.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import localserver.UpdateServer;
import magic.SilentUpdateMessage;
import magic.VersionManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        UpdateServer.start();
        UpdateServer.latestVersionCode = 1017;
        UpdateServer.wrongMd5 = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices(); // the ones the application starts
    }

    private ServiceController<UpdateScreenHiddenService> startService(ServiceController<UpdateScreenHiddenService> service, int type) {
        Intent intent = new Intent(app, UpdateScreenHiddenService.class).putExtra("update_screen_extra_start_type", type);
        if (service == null) {
            service = Robolectric.buildService(UpdateScreenHiddenService.class, intent).create();
        }
        return service.withIntent(intent).startCommand(0, type);
    }

    /** Plays the host: the screen's next service start (of this type) reaches the service. */
    private ServiceController<UpdateScreenHiddenService> hostNextStart(ServiceController<UpdateScreenHiddenService> service, int type) {
        assertEquals(type, shadowOf(app).getNextStartedService().getIntExtra("update_screen_extra_start_type", 0));
        return startService(service, type);
    }

    /** The update screen as notification 179911 opens it, with version 1017 found; its button tapped. */
    private UpdateScreen tapUpdateOnPendingScreen() {
        UpdatePrefs.setVersionName("1.0.0.1017");
        UpdatePrefs.setVersionCode(1017);
        UpdateScreen screen = Robolectric.buildActivity(UpdateScreen.class,
                new Intent(app, UpdateScreen.class).putExtra("update_notify_type", 5)).setup().get();
        screen.findViewById(com.qihoo.magic.xposek.R.id.update_screen_button).performClick();
        return screen;
    }

    /** Runs the main thread until the service's last broadcast of the given type. */
    private void runUntilNotifyType(int type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("com.qihoo.action.UPDATE_NOTIFY".equals(sent.getAction())
                        && sent.getIntExtra("com.qihoo.action.UPDATE_NOTIFY_EXTRA_TYPE", 0) == type) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no UPDATE_NOTIFY type " + type);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void checkFromTheUpdateScreenFindsTheNewVersionAndFetchesTheDataFiles() throws Exception {
        // the pendant is a process singleton: start it for this test's application
        ReflectionHelpers.setStaticField(magic.PendantHolder.class, "instance", null);
        magic.PendantHolder.init(app);
        UpdateScreen screen = Robolectric.buildActivity(UpdateScreen.class,
                new Intent(app, UpdateScreen.class).putExtra("update_notify_type", 1)).setup().get();
        ServiceController<UpdateScreenHiddenService> service = hostNextStart(null, 1);
        startService(service, 3);

        runUntilNotifyType(3);

        assertEquals("1.0.0.1017", UpdateInfo.getUpdateInfo());
        assertTrue(VersionManager.hasNewVersion());
        assertTrue(texts(screen.getWindow().getDecorView()).contains("New version 1.0.0.1017 is available"));
        assertTrue(new File(app.getFilesDir(), "cloud_config.json").isFile());
        SilentUpdateMessage delivered = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("ACTION_SILENCE_UPDATE_ON_FILE_DOWNLOADED".equals(sent.getAction())) {
                delivered = sent.getParcelableExtra("KEY_SILENCE_UPDATE_ON_FILE_DOWNLOADED");
            }
        }
        assertNotNull(delivered);
        assertEquals(0, delivered.statusCode);
        // the delivered cloud config reaches the promotion pendant
        for (int i = 0; i < 100 && !"news 1017".equals(magic.PendantPrefs.getName()); i++) {
            Thread.sleep(30);
        }
        assertEquals("news 1017", magic.PendantPrefs.getName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(com.qihoo.magic.xposek.R.string.update_screen_notify_new_version),
                shadowOf(shadowOf(manager).getNotification(179910)).getContentText());
    }

    @Test
    public void updateScreenClosedDuringTheCheckLeavesItsAnswerToANotification() throws Exception {
        UpdateServer.latestVersionCode = 1016;
        ActivityController<UpdateScreen> screen = Robolectric.buildActivity(UpdateScreen.class,
                new Intent(app, UpdateScreen.class).putExtra("update_notify_type", 1)).setup();
        ServiceController<UpdateScreenHiddenService> service = hostNextStart(null, 1);
        screen.pause().stop().destroy();
        hostNextStart(service, 3);

        runUntilNotifyType(3);

        assertFalse(VersionManager.hasNewVersion());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(com.qihoo.magic.xposek.R.string.update_screen_notify_update_already_latest),
                shadowOf(shadowOf(manager).getNotification(179910)).getContentTitle());
    }

    @Test
    public void apkWithAnotherMd5ThanStatedShowsDownloadFailedAndForcesAFullUpdateNextTime() throws Exception {
        UpdateServer.wrongMd5 = true;
        UpdateScreen screen = tapUpdateOnPendingScreen();
        ServiceController<UpdateScreenHiddenService> service = hostNextStart(null, 2);

        runUntilNotifyType(6);

        assertTrue(texts(screen.getWindow().getDecorView()).contains("Download failed"));
        assertTrue(UpdatePrefs.isForceFullUpdate());
        assertFalse(new File(app.getFilesDir(), "magic_1.0.0.1017.apk").exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void downloadedApkGoesToTheSystemInstallerAndStillPendingAfterFiveMinutesGivesInstallFailedNotice() throws Exception {
        UpdateScreen screen = tapUpdateOnPendingScreen();
        hostNextStart(null, 2);
        runUntilNotifyType(6);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Download finished"));

        screen.findViewById(com.qihoo.magic.xposek.R.id.update_screen_button).performClick();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(app.getFilesDir(), "magic_1.0.0.1017.apk").getPath(), install.getData().getPath());
        hostNextStart(null, 4);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(com.qihoo.magic.xposek.R.string.update_screen_notify_install_failed),
                shadowOf(shadowOf(manager).getNotification(179911)).getContentTitle());
    }
}
