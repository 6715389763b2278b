/*
 * Starts the server and the BLE service, launches the splash and waits until it is finishing. It
 * then checks that the screen it started is LoginActivity, waits until the status file holds csrf
 * and prints that file. Both waits use a 10000 limit.
 */
package com.zenrilix.ileberryapk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenrilix.ileberryapk.activities.LoginActivity;
import com.zenrilix.ileberryapk.activities.StartUpActivity;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as Android would (README's start command): splash, then the screen it lands on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        AppHost.bindBleService();
        StartUpActivity splash = AppHost.launch(StartUpActivity.class, null);
        AppHost.show(splash, "splash");
        AppHost.waitFor(splash::isFinishing, 10000);
        Activity screen = AppHost.follow();
        assertTrue(screen instanceof LoginActivity);
        String status = ILBFileUtils.getStatusFilePath(screen);
        AppHost.waitFor(() -> ILBFileUtils.fileExists(status)
                && ILBFileUtils.readFromFile(status).contains("csrf"), 10000);
        AppHost.show(screen, "login");
        System.out.println("Status file: " + ILBFileUtils.readFromFile(status));
    }
}
