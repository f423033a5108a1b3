package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Map;

import localserver.CrashServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        CrashServer.start();
        CrashServer.REPORTS.clear();
        // the reporter and the SDK are process singletons: start them for this test's application
        Thread.setDefaultUncaughtExceptionHandler(null);
        ReflectionHelpers.setStaticField(CrashReporter.class, "instance", null);
        ReflectionHelpers.setStaticField(CrashReportManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        FileUtils.delete(CrashReportManager.getInstance(app).getLogDir());
        CrashReporter.getInstance(app).initBreakpad();
    }

    private File[] crash() throws Exception {
        Thread.sleep(2);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        return new File(CrashReportManager.getInstance(app).getLogDir()).listFiles();
    }

    @Test
    public void crashIsWrittenBroadcastAndUploaded() throws Exception {
        File[] reports = crash();

        assertEquals(1, reports.length);
        String text = new String(Files.readAllBytes(new File(reports[0], "crash_report").toPath()), "UTF-8");
        assertTrue(text.contains("boom"));
        assertTrue(text.contains("[State]"));
        assertTrue(text.contains("[SPACE]"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.qihoo.magic.xposed.PACKAGE_EXCEPTION", broadcast.getAction());

        assertEquals(0, CrashReporter.getInstance(app).sendReport(null, true));

        Map<String, String> uploaded = CrashServer.REPORTS.get(0);
        assertEquals("msdockerx", uploaded.get("product"));
        assertEquals("1.0.0.1016", uploaded.get("version"));
        assertTrue(uploaded.get("body").contains("boom"));
        assertEquals(0, new File(CrashReportManager.getInstance(app).getLogDir()).listFiles().length);
    }

    @Test
    public void crashesBeyondTheConfiguredMaximumAreNotReported() throws Exception {
        // crash_config.ini allows 3 reports a day for the main process
        crash();
        crash();
        crash();
        assertEquals(3, crash().length);
    }

    @Test
    public void patchAlertIsUploadedWithItsFile() throws Exception {
        File patch = new File(app.getFilesDir(), "patch.apk");
        FileWriter writer = new FileWriter(patch);
        writer.write("patch bytes");
        writer.close();
        Intent intent = new Intent("ACTION_APP_UPGRADE_ALERT_" + app.getPackageName())
                .putExtra("name", "1.0").putExtra("code", "2").putExtra("pkg", "com.example.app")
                .putExtra("type", 1).putExtra("file", patch.getPath());

        new AlertUploader(app, intent, new CrashCallback() { }).upload();
        for (int i = 0; i < 100 && CrashServer.REPORTS.size() < 2; i++) {
            Thread.sleep(50);
        }

        assertEquals(2, CrashServer.REPORTS.size());
        boolean sawPatch = false;
        for (Map<String, String> report : CrashServer.REPORTS) {
            assertEquals("lanrovex_alert", report.get("name"));
            if (report.get("file").equals("patch.apk")) {
                sawPatch = report.get("body").equals("patch bytes");
            } else {
                assertTrue(report.get("body").contains("key=com.example.app:1.0:2"));
            }
        }
        assertTrue(sawPatch);
    }

    @Test
    public void alertWithoutPackageUploadsNothing() throws Exception {
        Intent intent = new Intent().putExtra("name", "1.0").putExtra("code", "2").putExtra("type", 0);
        new AlertUploader(app, intent, new CrashCallback() { }).upload();
        Thread.sleep(300);
        assertFalse(CrashServer.REPORTS.size() > 0);
    }
}
