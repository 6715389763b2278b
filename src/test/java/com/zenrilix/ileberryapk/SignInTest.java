/*
 * Signs in through LoginActivity's QQ and WeChat buttons under Robolectric and checks the result
 * only through what the app writes: the status file for loginStatus and uid, user_info.db in the
 * user's folder for the profile, and the upload store for the head image. JUnit runs
 * AppHost.newProcess before each test and AppHost.stopServer after it, and every test but
 * serverDown starts the server first. openLogin has to run before a button is clicked, because it
 * waits until the status file holds a csrf entry.
 */
package com.zenrilix.ileberryapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.zenrilix.ileberryapk.activities.ControlPanelActivity;
import com.zenrilix.ileberryapk.activities.LoginActivity;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.wxapi.WXEntryActivity;
import com.tencent.upload.UploadManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** QQ and WeChat sign-in from LoginActivity's buttons, against the server replacement and the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Time limit handed to every AppHost.waitFor call in this class.
     */
    private static final long WAIT = 30000;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
    }

    @After
    public void tearDown() {
        // Also runs after serverDown, which never starts the server.
        AppHost.stopServer();
    }

    @Test
    public void qqSignIn() throws Exception {
        AppHost.startServer();
        LoginActivity login = openLogin();
        login.findViewById(R.id.fragment_login_bt_qq).performClick();
        // Read right after the click with no wait, so the click itself must already have shown the
        // progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The uid from the status file names the user folder that waitForUserInfo and
        // assertPhotoUploaded look in.
        String uid = waitForSignIn(login);
        assertNextScreen(ControlPanelActivity.class);
        JSONObject info = waitForUserInfo(uid);
        // The QQ UserInfo class sends "QQ" plus the first six characters of the openid and gender
        // 男, so "M" is the form that gender takes in user_info.db.
        assertTrue(info.getString("nickname").startsWith("QQ"));
        assertEquals("M", info.getString("gender"));
        assertPhotoUploaded(login, uid);

        // Clears the first login as logout would and signs in with QQ again; the second login must
        // give back the same uid, and the profile has to be written again into the recreated user
        // folder.
        signOut(login, uid);
        login = openLogin();
        login.findViewById(R.id.fragment_login_bt_qq).performClick();
        assertEquals(uid, waitForSignIn(login));
        assertTrue(waitForUserInfo(uid).getString("nickname").startsWith("QQ"));
    }

    @Test
    public void weChatSignIn() throws Exception {
        AppHost.startServer();
        LoginActivity login = openLogin();
        login.findViewById(R.id.fragment_login_bt_wechat).performClick();
        // WXAPIFactory's sendReq starts WXEntryActivity rather than WeChat, and follow is expected
        // to return that started screen, through which the sign-in is then recorded.
        Activity entry = AppHost.follow();
        assertTrue(entry instanceof WXEntryActivity);
        String uid = waitForSignIn(entry);
        assertNextScreen(ControlPanelActivity.class);
        // The unionid that ILBParamStatus holds in memory must also have been written to the
        // status file.
        JSONObject status = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(entry)));
        assertEquals(ILBParamStatus.getInstance().getUnionid_wx(), status.getString("unionid"));
        JSONObject info = waitForUserInfo(uid);
        assertEquals("WeChat Tester", info.getString("nickname"));
        assertEquals("M", info.getString("gender"));
        assertPhotoUploaded(entry, uid);
    }

    @Test
    public void weChatProfileWithoutItsKeysStillFetchesUserInfo() throws Exception {
        AppHost.startServer();
        openLogin().findViewById(R.id.fragment_login_bt_wechat).performClick();
        Activity entry = AppHost.follow();
        // The profile is asked with a token WeChat no longer takes, so it comes back with none of its keys.
        for (int i = 0; i < 1000 && ILBParamStatus.getInstance().getAccess_token() == null; i++) {
            // Sleeps 10 ms a round for at most 1000 rounds, about 10 s, while no access token is
            // stored; if the rounds run out, "expired" is set anyway.
            Thread.sleep(10);
        }
        ILBParamStatus.getInstance().setAccess_token("expired");
        // Even with none of the profile keys, user_info.db is still written, with an empty
        // nickname.
        assertEquals("", waitForUserInfo(waitForSignIn(entry)).getString("nickname"));
    }

    @Test
    public void serverDown() throws Exception {
        // No startServer here, and the activity is launched directly instead of through openLogin,
        // which would first wait for a csrf entry.
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        login.findViewById(R.id.fragment_login_bt_qq).performClick();
        String fail = login.getString(R.string.toast_txt_login_fail_unknown);
        AppHost.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()), WAIT);
        // A failed sign-in must leave no status file at all.
        assertFalse(ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(login)));
    }

    /**
     * Launches LoginActivity and blocks until its status file exists and contains "csrf";
     * String.valueOf turns a null read into the text "null", so the check fails instead of
     * throwing.
     */
    private LoginActivity openLogin() throws Exception {
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        String status = ILBFileUtils.getStatusFilePath(login);
        AppHost.waitFor(() -> ILBFileUtils.fileExists(status)
                && String.valueOf(ILBFileUtils.readFromFile(status)).contains("csrf"), WAIT);
        return login;
    }

    /** Waits for the status file to record the login; gives its uid. */
    private static String waitForSignIn(Activity activity) throws Exception {
        String status = ILBFileUtils.getStatusFilePath(activity);
        // Matches the exact text "loginStatus":true with no space after the colon, so it depends
        // on the file being written as compact JSON.
        AppHost.waitFor(() -> String.valueOf(ILBFileUtils.readFromFile(status)).contains("\"loginStatus\":true"), WAIT);
        return new JSONObject(ILBFileUtils.readFromFile(status)).getString("uid");
    }

    private static void assertNextScreen(Class<?> cls) {
        // getNextStartedActivity takes the oldest start not yet read from the application's queue,
        // so each call consumes one entry.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    /** user_info.db as GetUserInfoCallback wrote it from the server's reply, once the mode list has come too. */
    private static JSONObject waitForUserInfo(String uid) throws Exception {
        File userInfo = new File(ILBFileUtils.getUserDir(uid), ILBConfig.instance().getUserInfoDB());
        AppHost.waitFor(() -> userInfo.exists() && !ModeManager.getInstance().getDataOnFlight(), WAIT);
        return new JSONObject(ILBFileUtils.readFromFile(userInfo.getPath()));
    }

    /** The head image saved as the user's photo and copied to the storage stand-in. */
    private static void assertPhotoUploaded(Activity activity, String uid) throws Exception {
        File photo = new File(ILBFileUtils.getUserDir(uid), "img/photo.png");
        File store = UploadManager.getStoreDir(activity);
        // Waits until exactly one file is in the store, then compares only its byte length with
        // the saved photo, not its contents.
        AppHost.waitFor(() -> store.list() != null && store.list().length == 1, WAIT);
        assertTrue(photo.length() > 0);
        assertEquals(photo.length(), new File(store, store.list()[0]).length());
    }

    /** What MeActivity's logout leaves behind: no status file, no user folder, no Tencent state. */
    private static void signOut(Activity activity, String uid) {
        new File(ILBFileUtils.getStatusFilePath(activity)).delete();
        ILBFileUtils.deleteDir(ILBFileUtils.getUserDir(uid));
        ILBParamStatus.getInstance().clearAllStatus();
    }
}
