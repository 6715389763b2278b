package com.zenrilix.ileberryapk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrilix.ileberryapk.ble.ILBBleService;
import com.zenrilix.ileberryapk.controller.ILBBleServiceClient;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.server.ILBStubServer;
import com.zenrilix.ileberryapk.utils.log.ILBLoggerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Logger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part: runs the app in Robolectric as Android would, with its server replacement and BLE service. */
public final class AppHost {
    private static ILBStubServer sServer;

    /** A fresh server replacement on the host and port of config.json. */
    public static ILBStubServer startServer() throws IOException {
        stopServer();
        sServer = new ILBStubServer();
        sServer.start();
        return sServer;
    }

    public static void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** Robolectric creates no bound service: hand bindService the binder of a real ILBBleService. */
    public static ILBBleService bindBleService() {
        Application app = RuntimeEnvironment.getApplication();
        ILBBleService service = Robolectric.buildService(ILBBleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ILBBleService.class), service.onBind(new Intent(app, ILBBleService.class)));
        return service;
    }

    /**
     * A new process: the app's singletons start empty again (Robolectric keeps static fields between tests), and the
     * logger's first init makes the app's folder on this test's fresh storage.
     */
    public static void newProcess() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {ILBBleServiceClient.class, ModeManager.class, ILBClickInfoManager.class, ILBParamStatus.class}) {
            Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Logger.getRootLogger().removeAllAppenders();
        Field initialized = ILBLoggerUtil.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the activity the app started last, as Android would; null when it started none. */
    public static Activity follow() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(cls, intent);
    }

    /** Runs the main looper until done holds: AsyncTask work runs on background threads. */
    public static void waitFor(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Prints the screen's name and visible texts, and saves a PNG of it under target/ where graphics run. */
    public static void show(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File png = new File("target/" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        } catch (Exception | LinkageError e) {
            System.out.println("No picture: " + e);
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                out.append("\n  ").append(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
