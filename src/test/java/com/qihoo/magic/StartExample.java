package com.qihoo.magic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dralerio.droidplugin.pm.PackageEngineTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program's start, as the README runs it. Robolectric is the host: it creates the Application,
 * then this example launches the launcher activity and builds each activity the app starts, as
 * Android would. For each screen it prints the texts shown and writes target/start/NN-Name.png.
 * The user's taps are given as view id names: -Dtap=id1,id2 (each pressed once, in order, on the
 * screen or dialog that shows it); "back" presses the back key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostActivityManager.class)
public class StartExample {
    private final File dir = new File("target/start");
    private int shot;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's servers, on this machine (see the hosts file in the pom).
        localserver.AccountServer.start();
        localserver.ActivityApiServer.start();
        localserver.UpdateServer.start();
        localserver.HotWordServer.start();
        localserver.NewsFeedServer.start();
        // The host binds the declared download service when the browser asks for it.
        Intent download = new Intent(app, com.qihoo.magic.service.FileDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(download, download.getComponent(),
                Robolectric.buildService(com.qihoo.magic.service.FileDownloadService.class, download).create().get().onBind(download));
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("tap", "").split(",")));
        taps.remove("");
        dir.mkdirs();
        // Robolectric's native graphics fill their JNI class cache on the first file decode, and two
        // threads doing so at once abort the JVM: one decode here fills it before the app's image threads.
        File warm = File.createTempFile("warm", ".png");
        try (FileOutputStream out = new FileOutputStream(warm)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        android.graphics.BitmapFactory.decodeFile(warm.getPath());
        warm.delete();
        // The phone's own apps, which the user can add to the space: each with a launcher activity.
        PackageEngineTest.phoneApp(app.getPackageManager(), "com.example.notes", "Notes");
        PackageEngineTest.phoneApp(app.getPackageManager(), "com.example.gallery", "Gallery");
        // The device the host plays: a 64 GB data partition with 20 GB free, 4 GB of memory with 1.5 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 5 << 20, 5 << 20);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 3L << 29;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity previous = null;
        for (int screens = 0; intent != null && screens < 8; screens++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            show(activity);
            tapAll(activity, taps);
            boolean result = shadowOf(activity).getResultCode() != Activity.RESULT_CANCELED;
            if (activity.isFinishing() && previous != null && (result || shadowOf(app).peekNextStartedActivity() == null)) {
                // As Android does, the screen beneath shows again; a result goes back to the screen that asked for it.
                if (result) {
                    shadowOf(previous).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                settle();
                show(previous);
                tapAll(previous, taps);
                activity = previous;
            }
            previous = activity;
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                intent.setComponent(intent.resolveActivity(app.getPackageManager()));
            }
            if (intent != null && intent.getComponent() == null) {
                System.out.println("[outside the app] " + intent); // e.g. the system installer
                break;
            }
        }
    }

    /** Presses the next taps, in order, while this screen shows them and has started no other. */
    private void tapAll(Activity activity, List<String> taps) throws Exception {
        while (!taps.isEmpty() && shadowOf(activity.getApplication()).peekNextStartedActivity() == null && tap(activity, taps.get(0))) {
            taps.remove(0);
            settle();
            show(activity);
        }
    }

    /**
     * Runs the main looper over the app's timers and lets its worker threads finish; a service the
     * app starts is created and started, as Android would.
     */
    private static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 4; i++) {
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends android.app.Service> cls = Class.forName(service.getComponent().getClassName())
                        .asSubclass(android.app.Service.class);
                Robolectric.buildService(cls, service).create().startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(300);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean tap(Activity activity, String idName) {
        if (idName.equals("back")) {   // the phone's back key
            activity.onBackPressed();
            return true;
        }
        String[] nth = idName.split("@");   // "id@N": the N-th shown view with that id (a grid's N-th cell)
        int id = activity.getResources().getIdentifier(nth[0], "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = activity.findViewById(id);
        }
        if (nth.length == 2) {
            List<View> shown = new ArrayList<>();
            collectById(activity.getWindow().getDecorView(), id, shown);
            int n = Integer.parseInt(nth[1]);
            view = n < shown.size() ? shown.get(n) : null;
        }
        if (view == null || !view.isShown()) {
            return false;
        }
        click(view);
        return true;
    }

    private static void collectById(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectById(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** Clicks the view, or its nearest ancestor that listens for clicks or is a list or grid cell. */
    private static void click(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    private void show(Activity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        String name = String.format("%02d-%s%s", ++shot, activity.getClass().getSimpleName(), root == activity.getWindow().getDecorView() ? "" : "-dialog");
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("[" + name + "]" + texts);
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
