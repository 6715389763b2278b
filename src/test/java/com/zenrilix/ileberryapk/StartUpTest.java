/*
 * Checks which screen StartUpActivity opens for the status file it finds, that ILBActivityManager
 * keeps no destroyed activity, and that a recreated splash starts only one screen. It also
 * launches every activity in the manifest and fails on a missing resource or a failed inflation.
 * landsOn reads the next screen from the splash's own shadow; the recreate test reads the
 * application-wide queue instead.
 */
package com.zenrilix.ileberryapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import com.zenrilix.ileberryapk.activities.ControlPanelActivity;
import com.zenrilix.ileberryapk.activities.LoginActivity;
import com.zenrilix.ileberryapk.activities.PrivacyCodeActivity;
import com.zenrilix.ileberryapk.activities.ShowUserAgreementActivity;
import com.zenrilix.ileberryapk.activities.StartUpActivity;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /** Writes the status file, lets the splash pass and returns the class of the screen it opens. */
    private String landsOn(String status) throws Exception {
        // Written before the launch, so the file is already in place when the splash starts.
        ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(RuntimeEnvironment.getApplication()), status);
        StartUpActivity splash = AppHost.launch(StartUpActivity.class, null);
        AppHost.waitFor(splash::isFinishing, 10000);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loggedInOpensControlPanel() throws Exception {
        assertEquals(ControlPanelActivity.class.getName(), landsOn("{\"loginStatus\":true}"));
    }

    @Test
    public void privacyCodeCheckOpensPrivacyCode() throws Exception {
        // loginStatus is true in both this case and the previous one; adding checkPrivacyCode true
        // switches the target from the control panel to the privacy code screen.
        assertEquals(PrivacyCodeActivity.class.getName(),
                landsOn("{\"loginStatus\":true,\"checkPrivacyCode\":true}"));
    }

    @Test
    public void unreadableStatusOpensLogin() throws Exception {
        // Text that is not JSON lands on login rather than failing the splash.
        assertEquals(LoginActivity.class.getName(), landsOn("not json"));
    }

    @Test
    public void destroyedScreensAreNotKeptForExit() throws Exception {
        // The first instance runs a full create-to-destroy cycle, so the manager's list must have
        // dropped it by the time the second one is launched.
        Robolectric.buildActivity(ShowUserAgreementActivity.class).setup().destroy();
        AppHost.launch(ShowUserAgreementActivity.class, null);
        // Reaches the private field mActivityList by reflection; renaming that field makes this
        // test throw NoSuchFieldException instead of failing an assertion.
        Field registered = ILBActivityManager.class.getDeclaredField("mActivityList");
        registered.setAccessible(true);
        for (Object activity : (List<?>) registered.get(ILBActivityManager.getInstance())) {
            assertFalse(((Activity) activity).isDestroyed());
        }
    }

    @Test
    public void recreatedSplashOpensTheNextScreenOnce() throws Exception {
        ActivityController<StartUpActivity> splash = Robolectric.buildActivity(StartUpActivity.class).setup();
        // recreate builds a new instance, so onCreate runs twice, yet the asserts below allow only
        // one started screen.
        splash.recreate();
        // splash.get() is evaluated once, when this method reference is made after recreate, so
        // the wait is on the recreated instance.
        AppHost.waitFor(splash.get()::isFinishing, 15000);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // A second start by the first instance would still be queued here.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void everyScreenFindsItsResources() throws Exception {
        // The control panel lays out again on every pass: frames run only as the clock is moved.
        ShadowChoreographer.setPaused(true);
        AppHost.bindBleService();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Launches each activity the manifest declares; a RuntimeException fails the test only if
        // its cause chain holds a Resources.NotFoundException or an InflateException, so other
        // start-up errors are passed over.
        for (ActivityInfo info : pm.getPackageInfo("com.zenrilix.ileberryapk", PackageManager.GET_ACTIVITIES).activities) {
            try {
                AppHost.launch(Class.forName(info.name).asSubclass(Activity.class), null);
            } catch (RuntimeException e) {
                for (Throwable t = e; t != null; t = t.getCause()) {
                    if (t instanceof Resources.NotFoundException || t instanceof InflateException) {
                        fail(info.name + ": " + t);
                    }
                }
            }
        }
    }
}
