/*
 * Drives the account screens end to end in Robolectric against the local server replacement, which
 * AppHost starts before each test and stops after it. Some tests seed an account by posting a
 * register form straight over HTTP through post, with the password hashed by hash and md5; others
 * walk the screens and open each started activity with AppHost.follow. AppHost.waitFor idles the
 * main looper while the app's AsyncTasks run on background threads. Every opening of a login
 * screen goes through openLogin, so the CSRF token from its pre-login is stored before enterLogin
 * types an account and waits for the progress dialog to close. Results are read from the status
 * file, the user's folder, dialogs, toasts and the next started activity.
 */
package com.zenrilix.ileberryapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.zenrilix.ileberryapk.activities.AuthorizationActivity;
import com.zenrilix.ileberryapk.activities.ControlPanelActivity;
import com.zenrilix.ileberryapk.activities.ForgetActivity;
import com.zenrilix.ileberryapk.activities.LoginActivity;
import com.zenrilix.ileberryapk.activities.PrivacyCodeActivity;
import com.zenrilix.ileberryapk.activities.RegistActivity;
import com.zenrilix.ileberryapk.activities.ResetPasswordActivity;
import com.zenrilix.ileberryapk.activities.UserAgreementActivity;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.server.ILBStubServer;
import com.zenrilix.ileberryapk.utils.crypt.ILBSignature;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBPersistentCookieStore;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (pre-login, log in, register, forgotten password, phone info) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The Robolectric application, used for string resources, the status file path and the
     * started-activity records of every test.
     */
    private Application mApp;
    /**
     * Reassigned when a test restarts the server, so getPort and lastCode always read the instance
     * that is running.
     */
    private ILBStubServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = AppHost.startServer();
        // Clears the app's singletons and logger state that Robolectric keeps between tests, so
        // each test starts like a fresh launch with empty mode and click managers.
        AppHost.newProcess();
    }

    @After
    public void tearDown() {
        // Frees the configured port so the next test's startServer can bind it again.
        AppHost.stopServer();
    }

    @Test
    public void logIn() throws Exception {
        // Seeds the account directly on the server, so the login screen has an existing user; the
        // first account created gets uid 1.
        assertEquals(200, post(R.string.URLRegister, R.string.FormNameRegister, "ann@example.com", "secret12"));
        LoginActivity login = openLogin(() -> AppHost.launch(LoginActivity.class, null));
        // Once openLogin returns, the pre-login has also stored the server's session cookie as the
        // first cookie in the persistent store.
        assertEquals("PHPSESSID", ILBPersistentCookieStore.getInstance().getCookies().get(0).getName());

        enterLogin(login, "ann@example.com", "wrong-pass");
        assertEquals(text(R.string.dialogMsgLoginFailedByWrongUsernameOrPassword), message());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Dismissing the failure dialog empties the password box, so the next attempt has to type
        // the password again.
        assertEquals("", ((EditText) login.findViewById(R.id.editPassword)).getText().toString());

        enterLogin(login, "ann@example.com", "secret12");
        // A successful login finishes the login screen and writes loginStatus, uid and username
        // into the status file read below.
        assertTrue(login.isFinishing());
        JSONObject status = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(mApp)));
        assertTrue(status.getBoolean("loginStatus"));
        assertEquals("1", status.getString("uid"));
        assertEquals("ann@example.com", status.getString("username"));
        // The control panel is only recorded as started here, never launched.
        assertNext(ControlPanelActivity.class);

        // Mode loading goes on in the background after the screen change; once seven entries are
        // loaded, the user info file and the first mode picture are expected in the user's folder.
        AppHost.waitFor(() -> ModeManager.getInstance().getModes().size() == 7, 10000);
        String userDir = ILBFileUtils.getUserDir("1");
        JSONObject info = new JSONObject(ILBFileUtils.readFromFile(userDir + "/" + ILBConfig.instance().getUserInfoDB()));
        assertEquals("ann@example.com", info.getString("email"));
        assertTrue(new File(userDir + "/img/mode_1.png").exists());
    }

    @Test
    public void logInWithPrivacyCodeOpensPrivacyCodeScreen() throws Exception {
        // A stored login with checkPrivacyCode set makes the login button go straight to the
        // privacy code screen.
        ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(mApp),
                "{\"loginStatus\":true,\"uid\":\"1\",\"checkPrivacyCode\":true}");
        LoginActivity login = openLogin(() -> AppHost.launch(LoginActivity.class, null));
        login.findViewById(R.id.fragment_login_ib_login).performClick();
        assertNext(PrivacyCodeActivity.class);
    }

    @Test
    public void registerWithPhone() throws Exception {
        LoginActivity login = openLogin(() -> AppHost.launch(LoginActivity.class, null));
        // Registration passes through the user agreement; choosing its agreement menu item starts
        // the registration form, opened here by follow.
        login.findViewById(R.id.registView).performClick();
        UserAgreementActivity agreement = (UserAgreementActivity) AppHost.follow();
        agreement.onOptionsItemSelected(new RoboMenuItem(R.id.action_agreement));
        RegistActivity regist = (RegistActivity) AppHost.follow();
        ((EditText) regist.findViewById(R.id.username)).setText("13800138000");
        EditText password = regist.findViewById(R.id.password);
        password.setText("secret1");
        // The register button stays disabled with a seven-character password and becomes enabled
        // at eight.
        assertFalse(regist.findViewById(R.id.fragment_regist).isEnabled());
        password.setText("secret12");
        assertTrue(regist.findViewById(R.id.fragment_regist).isEnabled());
        regist.findViewById(R.id.fragment_regist).performClick();

        AuthorizationActivity auth = (AuthorizationActivity) AppHost.follow();
        // The server replacement records the verification code it issued for the number; the test
        // waits for it and types it in.
        AppHost.waitFor(() -> mServer.lastCode("13800138000") != null, 10000);
        ((EditText) auth.findViewById(R.id.verifyCode)).setText(mServer.lastCode("13800138000"));
        auth.findViewById(R.id.nextBtn).performClick();
        // Success is reported in an alert dialog; pressing OK starts the login screen, which
        // openLogin then follows.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals(text(R.string.toast_txt_register_success), message());
        ok(ShadowAlertDialog.getLatestAlertDialog());

        login = openLogin(AppHost::follow);
        enterLogin(login, "13800138000", "secret12");
        assertNext(ControlPanelActivity.class);
    }

    @Test
    public void registerWithEmail() throws Exception {
        // Opened directly, without the agreement screen, with no intent extras.
        RegistActivity regist = AppHost.launch(RegistActivity.class, null);
        EditText username = regist.findViewById(R.id.username);
        ((EditText) regist.findViewById(R.id.password)).setText("secret12");
        username.setText("not-an-address");
        regist.findViewById(R.id.fragment_regist).performClick();
        // A username that is not an email address is refused before any request, with the
        // invalid-input dialog.
        assertEquals(text(R.string.dialogMsgInputInvalid), message());

        username.setText("bob@example.com");
        regist.findViewById(R.id.fragment_regist).performClick();
        // For an email address the app waits for the server and then reports that a confirmation
        // mail was sent; OK on that dialog finishes the form and starts the login screen.
        AppHost.waitFor(() -> text(R.string.dialogMsgAuthEmailSended).equals(message()), 10000);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(regist.isFinishing());
        assertTrue(AppHost.follow() instanceof LoginActivity);
        // The new account exists on the server: a direct login post for it returns status 200.
        assertEquals(200, post(R.string.URLLogin, R.string.FormNameLogin, "bob@example.com", "secret12"));
    }

    @Test
    public void forgottenPassword() throws Exception {
        assertEquals(200, post(R.string.URLRegister, R.string.FormNameRegister, "cat@example.com", "oldpass12"));
        LoginActivity login = openLogin(() -> AppHost.launch(LoginActivity.class, null));
        login.findViewById(R.id.forgetView).performClick();
        ForgetActivity forget = (ForgetActivity) AppHost.follow();
        ((EditText) forget.findViewById(R.id.username)).setText("cat@example.com");
        // The forgotten-password request runs in the background; its dialog must be dismissed
        // before the verification screen is started.
        forget.findViewById(R.id.fragment_forget_nex).performClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        ok(ShadowAlertDialog.getLatestAlertDialog());

        AuthorizationActivity auth = (AuthorizationActivity) AppHost.follow();
        ((EditText) auth.findViewById(R.id.verifyCode)).setText(mServer.lastCode("cat@example.com"));
        auth.findViewById(R.id.nextBtn).performClick();
        ResetPasswordActivity reset = (ResetPasswordActivity) AppHost.follow();
        ((EditText) reset.findViewById(R.id.editPassword)).setText("newpass12");
        ((EditText) reset.findViewById(R.id.editPassword2)).setText("newpass1");
        // The OK button stays disabled while the two password boxes differ and becomes enabled
        // once they match.
        assertFalse(reset.findViewById(R.id.reset_password_ok).isEnabled());
        ((EditText) reset.findViewById(R.id.editPassword2)).setText("newpass12");
        assertTrue(reset.findViewById(R.id.reset_password_ok).isEnabled());
        reset.findViewById(R.id.reset_password_ok).performClick();

        // The reset runs in the background; its success starts the login screen and shows a toast,
        // which is checked after the screen opens.
        AppHost.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null, 10000);
        login = openLogin(AppHost::follow);
        assertEquals("Reset password operation succeeded", ShadowToast.getTextOfLatestToast());
        // The old password is now refused and the new one logs in, proving the server stored the
        // change.
        enterLogin(login, "cat@example.com", "oldpass12");
        assertEquals(text(R.string.dialogMsgLoginFailedByWrongUsernameOrPassword), message());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        enterLogin(login, "cat@example.com", "newpass12");
        assertTrue(login.isFinishing());
    }

    @Test
    public void authorizationPassesEveryFlagToTheNextScreen() {
        // The next screen's class name and its flags reach AuthorizationActivity as extras; the
        // flags are an integer list.
        Intent intent = new Intent(mApp, AuthorizationActivity.class)
                .putExtra(text(R.string.ExtraNextActivity), ResetPasswordActivity.class.getName())
                .putIntegerArrayListExtra(text(R.string.ExtraNextActivityFlag), new ArrayList<>(
                        Arrays.asList(Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_SINGLE_TOP)));
        AppHost.launch(AuthorizationActivity.class, intent).findViewById(R.id.nextBtn).performClick();
        // The next started intent carries the listed flags combined by bitwise OR.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                shadowOf(mApp).getNextStartedActivity().getFlags());
    }

    @Test
    public void phoneInfo() throws Exception {
        assertEquals(200, post(R.string.URLRegister, R.string.FormNameRegister, "dan@example.com", "secret12"));
        // Built by hand, so the test can pause and later resume this same login screen.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        LoginActivity login = openLogin(() -> controller.setup().get());
        enterLogin(login, "dan@example.com", "secret12");
        String infoFile = ILBFileUtils.getUserDir("1") + "/" + ILBConfig.instance().getPhoneInfo();
        AppHost.waitFor(() -> ModeManager.getInstance().getModes().size() == 7, 10000);

        // With the server down, pausing the logged-in screen fails to send the phone info, so the
        // app buffers it in the user's folder with retry 1 and the device model.
        AppHost.stopServer();
        controller.pause();
        AppHost.waitFor(() -> ILBFileUtils.fileExists(infoFile), 10000);
        JSONObject buffered = new JSONObject(ILBFileUtils.readFromFile(infoFile));
        assertEquals(1, buffered.getInt("retry"));
        assertEquals(Build.MODEL, buffered.getString("MODEL"));

        // A new server replacement starts empty, so the account is registered again before the
        // buffered info is retried.
        mServer = AppHost.startServer();
        assertEquals(200, post(R.string.URLRegister, R.string.FormNameRegister, "dan@example.com", "secret12"));
        // The next pause sends the buffered file; once the server accepts it, the file is deleted.
        controller.resume().pause();
        AppHost.waitFor(() -> !ILBFileUtils.fileExists(infoFile), 10000);
    }

    @Test
    public void requestRules() throws Exception {
        // The expected signature is the Base64 HMAC-SHA1 of method, canonical headers and resource
        // joined by newlines.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signed = "POST\nmd5\ntype\ndate\n/a?b=2&a=1";
        // genCanonicalizedResource turns /a?a=1&b=2 into /a?b=2&a=1, which is the resource part of
        // the signed string.
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))),
                ILBSignature.calculateSign("key", "POST", ILBSignature.genCanonicalizedHeaders("md5", "type", "date"),
                        ILBSignature.genCanonicalizedResource("/a?a=1&b=2")));

        // httpBuildQuery with the token flag reads csrfToken from the status file and puts it
        // first as _csrf.
        ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(mApp), "{\"csrfToken\":\"tok\"}");
        Map<String, Map<String, String>> form = new HashMap<>();
        form.put("F", new HashMap<>(Map.of("f", "a b")));
        // A nested key becomes F[f] with its brackets percent-encoded, and the space in the value
        // becomes a plus sign.
        assertEquals("_csrf=tok&F%5Bf%5D=a+b", ILBNetworkUtils.httpBuildQuery(form, true));

        // URL-safe Base64: standard Base64 of ~~~???a is fn5+Pz8/YQ==, and the URL form uses - and
        // _ instead of + and / and drops the = padding.
        assertEquals("fn5-Pz8_YQ", ILBNetworkUtils.base64URLencode("~~~???a"));

        // The date header states the time in GMT, on the 24-hour clock, whatever the phone's zone.
        TimeZone zone = TimeZone.getDefault();
        // A zone eight hours from GMT makes a date written in local time miss by hours, far beyond
        // the 5-second tolerance.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // Weekday, day without padding, month, year and 24-hour time, with English names from
        // Locale.UK.
        SimpleDateFormat gmt = new SimpleDateFormat("EEE,d MMM yyyy HH:mm:ss", Locale.UK);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            assertEquals(System.currentTimeMillis(), gmt.parse(ILBUtils.getRFC822Date(), new ParsePosition(0)).getTime(), 5000);
        } finally {
            // The default zone is global to the JVM, so it is restored even when the assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void firstReplyThatSetsACookieWithoutATokenIsStillDelivered() throws Exception {
        AppHost.stopServer();
        // The replacement server is stopped and a bare HttpServer takes its port; every reply sets
        // a session cookie, carries no CSRF token and has a JSON string as body.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", mServer.getPort()), 0);
        plain.createContext("/", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=1; Path=/");
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("\"{}\"".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        plain.start();
        // An empty cookie store makes this reply the first one that sets a cookie.
        ILBPersistentCookieStore.getInstance().clear();
        String[] reply = new String[1];
        // onPostExecute is overridden to capture the raw result; it runs on the main looper that
        // waitFor idles.
        ILBAsyncTask task = new ILBAsyncTask(mApp) {
            @Override
            protected void onPostExecute(String result) {
                reply[0] = result;
            }
        };
        try {
            task.execute(new ILBHttpParam(mApp, text(R.string.URLModeSelect), false, null));
            AppHost.waitFor(() -> reply[0] != null, 10000);
        } finally {
            // stop(0) closes the listener at once, so the port is free for later tests even if the
            // wait timed out.
            plain.stop(0);
        }
        // The reply is still delivered with status 200, and no token is stored from it.
        assertEquals(200, ILBNetworkUtils.getResponseStatusCode(reply[0]));
        assertEquals(null, ILBUtils.getCsrfToken());
    }

    /** Opens a login screen and waits until its pre-login has stored a fresh CSRF token. */
    private LoginActivity openLogin(Callable<Activity> open) throws Exception {
        // The token from before opening is kept, so a token left by an earlier screen cannot end
        // the wait early.
        String old = csrfToken();
        LoginActivity login = (LoginActivity) open.call();
        AppHost.waitFor(() -> csrfToken() != null && !csrfToken().equals(old), 10000);
        return login;
    }

    /** The stored token, or null while the pre-login is still writing the status file. */
    private static String csrfToken() {
        try {
            return ILBUtils.getCsrfToken();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Types the account into the login screen, presses the login button and waits for the answer. */
    private void enterLogin(LoginActivity login, String username, String password) throws Exception {
        ((EditText) login.findViewById(R.id.editUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.fragment_login_ib_login).performClick();
        // The progress dialog must be showing right after the click, which shows the request
        // started; its closing marks the answer as handled.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AppHost.waitFor(() -> !progress.isShowing(), 10000);
    }

    /** Posts one form straight to the server as another client would, with the password hashed by the app's documented rule. */
    private int post(int url, int form, String username, String password) throws Exception {
        String name = text(form);
        // The body is name[username]=...&name[password]=hash, with the bracketed keys
        // percent-encoded; the hash is lowercase hex and needs no encoding.
        String body = URLEncoder.encode(name + "[" + text(R.string.FormEntryUsername) + "]", "UTF-8") + "="
                + URLEncoder.encode(username, "UTF-8") + "&"
                + URLEncoder.encode(name + "[" + text(R.string.FormEntryPassword) + "]", "UTF-8") + "=" + hash(username, password);
        // Sent to the running server's port, with the path taken from the app's URL resource.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + mServer.getPort() + text(url)).openConnection();
        // Writing to the output stream turns the request into a POST carrying the form body.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    /** md5(salt[0,8) + md5(base64(password) + md5(username)) + salt[8,16)), salt = md5(username). */
    private static String hash(String username, String password) throws Exception {
        // An MD5 hex string is always 32 characters long, so both salt substrings are in range for
        // any username.
        String salt = md5(username);
        return md5(salt.substring(0, 8)
                + md5(Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)) + md5(username))
                + salt.substring(8, 16));
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // Each digest byte becomes two lowercase hex digits, 32 in total; %02x keeps the
            // leading zero, so byte 0x0a gives 0a.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The screen the app started last; the control panel itself is not opened here. */
    private void assertNext(Class<? extends Activity> cls) {
        // getNextStartedActivity also removes the intent it returns, so each call checks the next
        // start in order.
        assertEquals(cls.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    /** Presses the dialog's positive button; the dialog hands the click on through the main looper. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Only the latest alert dialog is read, so an older dialog that is still open is not seen.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String text(int id) {
        return mApp.getString(id);
    }
}
