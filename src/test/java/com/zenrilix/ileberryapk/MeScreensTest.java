/*
 * Robolectric tests for the Me screen and the screens it opens, run against an ILBStubServer that
 * is started in setUp and stopped in tearDown. Most tests begin with logIn. It registers a fixed
 * account straight on the server, logs in through LoginActivity, and waits until the UID, the user
 * info file and mode loading have settled. The assertions read the same state the app writes: the
 * status JSON file, the per-user info file and photo, singleton managers, and the server's copy
 * fetched through post. Dialog helpers reset toasts before each button click, and waits poll
 * through AppHost.waitFor with 10-second limits.
 */
package com.zenrilix.ileberryapk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import com.jjoe64.graphview.GraphView;
import com.tencent.upload.UploadManager;
import com.zenrilix.ileberryapk.activities.*;
import com.zenrilix.ileberryapk.callback.GetUserInfoCallback;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.controller.UserStatsManager;
import com.zenrilix.ileberryapk.server.ILBStubServer;
import com.zenrilix.ileberryapk.utils.crypt.FastBase64;
import com.zenrilix.ileberryapk.utils.crypt.ILBMD5Util;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBPersistentCookieStore;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.*;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Me and the screens it opens: personal info, usage statistics, options, privacy code, about, device info, logout. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {
    private static final String USER = "berry@example.com";
    /**
     * Typed as-is into the login and password dialogs, but sent to the server directly only
     * through hash. At twelve characters it passes the eight-character rule.
     */
    private static final String PASSWORD = "berry-pass-1";

    private Application app;
    private ILBStubServer server;
    /**
     * Set by logIn and null until then; photoFile depends on it.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from a fresh app process, empty usage statistics and a new server.
        AppHost.newProcess();
        UserStatsManager.getInstance().reset();
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the photo file for real
    public void meShowsSavedInfoDefaultsAndPhotoAndOpensScreens() throws Exception {
        logIn();
        // The nickname goes to the server first. The screen below, built without a local info
        // file, therefore has to fetch it.
        post(R.string.URLUpdatePersonalInfoForm, form(R.string.FormNameUpdatePersonalInfoForm,
                R.string.FormEntryUID, uid, R.string.FormEntryNickname, "Berry"));
        Files.copy(new File(ILBStubServer.DATA_DIR, "headimg.png").toPath(), new File(photoFile()).toPath());
        // With no info file, MeActivity falls back to the default name and 0 gold.
        new File(userInfoFile()).delete();
        ActivityController<MeActivity> noInfo = Robolectric.buildActivity(MeActivity.class).setup();
        assertEquals(str(R.string.fragment_me_tv_name_text), text(noInfo.get(), R.id.tv_name));
        assertEquals("0", text(noInfo.get(), R.id.tv_gold));
        Bitmap placeholder = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_me_no_status);
        Bitmap photo = bitmap(noInfo.get(), R.id.iv_status);
        // The decoded photo is scaled to the image view's width and differs from the placeholder
        // drawable.
        assertEquals(noInfo.get().findViewById(R.id.iv_status).getWidth(), photo.getWidth());
        assertFalse(placeholder.sameAs(photo));
        noInfo.pause();
        // After the pause, waits for the user info file to reappear. The next launch then shows
        // "Berry".
        AppHost.waitFor(() -> ILBFileUtils.fileExists(userInfoFile()), 10000);

        MeActivity me = AppHost.launch(MeActivity.class, null);
        assertEquals("Berry", text(me, R.id.tv_name));
        // Clears earlier starts, so each started() reads the activity opened by the click just
        // before it.
        shadowOf(app).clearNextStartedActivities();
        me.findViewById(R.id.ib_personalInfo).performClick();
        assertEquals(MeInfoActivity.class.getName(), started());
        me.findViewById(R.id.ib_option).performClick();
        assertEquals(OptionActivity.class.getName(), started());
        me.findViewById(R.id.ib_back).performClick();
        assertEquals(ControlPanelActivity.class.getName(), started());

        new File(photoFile()).delete();
        me = AppHost.launch(MeActivity.class, null);
        // With the photo file gone, the placeholder drawable is shown instead.
        assertTrue(placeholder.sameAs(bitmap(me, R.id.iv_status)));

        // A gender other than M or F, and a photo that does not decode, still open the screen.
        ILBFileUtils.writeToFile(userInfoFile(),
                new JSONObject(ILBFileUtils.readFromFile(userInfoFile())).put(str(R.string.FormEntryGender), "X").toString());
        ILBFileUtils.writeToFile(photoFile(), "not a picture");
        assertEquals("Berry", text(AppHost.launch(MeActivity.class, null), R.id.tv_name));
        assertEquals("Berry", text(AppHost.launch(MeInfoActivity.class, null), R.id.et_nickname));
    }

    @Test
    public void userInfoWithNoMoneyIsSavedAsZero() throws Exception {
        logIn();
        // Deleting the file first means that whatever is read afterwards was written by the
        // callback.
        new File(userInfoFile()).delete();
        JSONObject info = new JSONObject().put(str(R.string.FormEntryUID), uid);
        for (int key : new int[] {R.string.FormEntryEmail, R.string.FormEntryMobile, R.string.FormEntryGender,
                R.string.FormEntryMoney, R.string.FormEntryNickname, R.string.FormEntryPhoto, R.string.FormEntryBirth}) {
            info.put(str(key), "");
        }
        // The result value is the info JSON quoted as a string, with status 200. An empty money
        // string must be saved as the number 0.
        new GetUserInfoCallback().callback(new JSONObject().put(str(R.string.JSONEntryHttpResult), new JSONObject()
                .put(str(R.string.JSONEntryHttpStatusCode), 200)
                .put(str(R.string.JSONEntryHttpResultValue), JSONObject.quote(info.toString()))).toString());
        assertEquals(0, new JSONObject(ILBFileUtils.readFromFile(userInfoFile())).getInt(str(R.string.FormEntryMoney)));
    }

    @Test
    public void personalInfoShowsAndSavesEachField() throws Exception {
        logIn();
        MeInfoActivity info = AppHost.launch(MeInfoActivity.class, null);
        assertEquals(USER, text(info, R.id.tv_mailbox));
        // Row 5 shows the e-mail address and cannot be clicked, unlike the editable rows.
        assertFalse(info.findViewById(R.id.me_info_re_layout5).isClickable());
        assertEquals(str(R.string.txtUnSet), text(info, R.id.tv_telephone));

        info.findViewById(R.id.me_info_re_layout2).performClick();
        answer("Berry");
        waitForToast(R.string.toast_txt_update_userinfo_succ);
        assertEquals("Berry", text(info, R.id.et_nickname));

        info.findViewById(R.id.me_info_re_layout3).performClick();
        // clickOnItem does not go through clickButton, so toasts are reset by hand here.
        ShadowToast.reset();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForToast(R.string.toast_txt_update_userinfo_succ);

        info.findViewById(R.id.me_info_re_layout4).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from zero: 10 is November, hence "1990-11-05".
        picker.updateDate(1990, 10, 5);
        clickButton(picker, DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.toast_txt_update_userinfo_succ);
        assertEquals("1990-11-05", text(info, R.id.tv_birth));

        // The same three values are checked in the local info file and in the server's copy.
        for (JSONObject saved : new JSONObject[] {new JSONObject(ILBFileUtils.readFromFile(userInfoFile())),
                userInfoOnServer()}) {
            assertEquals("Berry", saved.getString(str(R.string.FormEntryNickname)));
            assertEquals("M", saved.getString(str(R.string.FormEntryGender)));
            assertEquals("1990-11-05", saved.getString(str(R.string.FormEntryBirth)));
        }

        // With the server stopped, the mobile update fails. The toast starts with the failure
        // text, yet the new number is still written to the local file.
        server.stop();
        info.findViewById(R.id.me_info_re_layout6).performClick();
        answer("13800000000");
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.toast_txt_update_userinfo_fail)));
        assertEquals("13800000000", new JSONObject(ILBFileUtils.readFromFile(userInfoFile()))
                .getString(str(R.string.FormEntryMobile)));
    }

    @Test
    public void changedPhotoIsSavedNamedAndUploaded() throws Exception {
        logIn();
        MeInfoActivity info = AppHost.launch(MeInfoActivity.class, null);
        info.findViewById(R.id.me_info_re_layout1).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick returns a media URI, which leads to a crop request. The crop result is a
        // 150×150 bitmap under "data".
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));

        // The name is read before the wait, because after the upload it is reset to "".
        String name = ILBParamStatus.getInstance().getCosPhotoName();
        File stored = new File(UploadManager.getStoreDir(app), name);
        AppHost.waitFor(stored::exists, 10000);
        // The stored upload has the same bytes as the saved local photo, and the server holds the
        // same name.
        assertArrayEquals(Files.readAllBytes(new File(photoFile()).toPath()), Files.readAllBytes(stored.toPath()));
        assertEquals("", ILBParamStatus.getInstance().getCosPhotoName());
        assertEquals(name, userInfoOnServer().getString(str(R.string.FormEntryPhoto)));

        // A file's MD5 keeps its leading zero: "photo14" hashes to 0a13...
        Files.write(new File(photoFile()).toPath(), "photo14".getBytes(StandardCharsets.UTF_8));
        assertEquals("0a13282848a91a5fe68d0e80c6ed3e7d", ILBFileUtils.getFileMD5(photoFile()));
    }

    @Test
    public void changePasswordChecksBothEntriesAndLength() throws Exception {
        logIn();
        MeInfoActivity info = AppHost.launch(MeInfoActivity.class, null);
        // The tries, in order: entries that differ, entries under eight characters, then matching
        // valid entries. Each one is paired with the toast expected at the same index.
        String[][] tries = {{"new-pass-1", "new-pass-2"}, {"short", "short"}, {"new-pass-1", "new-pass-1"}};
        int[] toasts = {R.string.toast_please_input_the_same_new_password, R.string.hintPasswordEight,
                R.string.toast_txt_update_userinfo_succ};
        for (int i = 0; i < tries.length; i++) {
            info.findViewById(R.id.me_info_re_layout7).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText old = dialog.findViewById(R.id.activity_me_info_reset_password_et_old);
            old.setText(PASSWORD);
            ((EditText) dialog.findViewById(R.id.activity_me_info_reset_password_et_new1)).setText(tries[i][0]);
            ((EditText) dialog.findViewById(R.id.activity_me_info_reset_password_et_new2)).setText(tries[i][1]);
            clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
            waitForToast(toasts[i]);
            // Only the mismatch clears the old-password field; the short and the successful tries
            // leave it as typed.
            assertEquals(i == 0 ? "" : PASSWORD, old.getText().toString());
        }
        // The server now accepts only the new password.
        assertTrue(logInOnServer("new-pass-1"));
        assertFalse(logInOnServer(PASSWORD));
    }

    @Test
    public void usageStatisticsShowsZeroGraphThenFetchedMinutes() throws Exception {
        logIn();
        // Drawn before the screen resumes and fetches.
        ActivityController<UsageStatusActivity> controller = Robolectric.buildActivity(UsageStatusActivity.class).create().start().visible();
        UsageStatusActivity usage = controller.get();
        Calendar day = Calendar.getInstance();
        assertEquals(day.get(Calendar.YEAR) + str(R.string.txtYear) + (day.get(Calendar.MONTH) + 1)
                + str(R.string.txtMonth), text(usage, R.id.date));
        // With no statistics, the toast is shown and the first series is flat at 0. Its x range
        // still has a width greater than zero.
        assertEquals(str(R.string.toast_no_user_sta), ShadowToast.getTextOfLatestToast());
        GraphView graph = usage.findViewById(R.id.graphView);
        assertEquals(0, graph.getSeries().get(0).getHighestValueY(), 0);
        assertTrue(graph.getSeries().get(0).getLowestValueX() < graph.getSeries().get(0).getHighestValueX());
        controller.resume();
        AppHost.waitFor(() -> !UserStatsManager.getInstance().getSortedData().isEmpty(), 10000);

        // 00:10 today, with a stop 30 minutes later, keeps the whole click within today.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 10);
        ILBClickInfoManager.getInstance().clickStart(day.getTimeInMillis());
        ILBClickInfoManager.getInstance().clickStop(day.getTimeInMillis() + 30 * 60000);
        // Posted straight to the server. The refresh then has 30 minutes to fetch and draw in both
        // series.
        assertTrue(post(R.string.URLWriteInfo, ILBUtils.buildClickInfoForm()).startsWith("200"));

        usage.findViewById(R.id.fresh).performClick();
        AppHost.waitFor(() -> graph.getSeries().get(0).getHighestValueY() == 30, 10000);
        assertEquals(30, graph.getSeries().get(1).getHighestValueY(), 0);
    }

    @Test
    public void deviceInfoReleasesItsLogoutReceiver() {
        // The receiver count after create and destroy must equal the count before.
        int before = shadowOf(app).getRegisteredReceivers().size();
        Robolectric.buildActivity(DeviceInfoActivity.class).setup().destroy();
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void aboutShowsVersionAndOpensAgreement() throws Exception {
        OptionActivity option = AppHost.launch(OptionActivity.class, null);
        option.findViewById(R.id.fragment_option_about_zenrilix).performClick();
        AboutActivity about = (AboutActivity) AppHost.follow();
        // "1.0" is the version the test build shows.
        assertEquals("1.0", text(about, R.id.value_version));
        about.findViewById(R.id.agreementLayout).performClick();
        ShowUserAgreementActivity agreement = (ShowUserAgreementActivity) AppHost.follow();
        assertTrue(text(agreement, R.id.userAgreement).length() > 0);
        about.findViewById(R.id.me_info_ib_back).performClick();
        assertEquals(OptionActivity.class.getName(), started());
    }

    @Test
    public void setPrivacyCodeNeedsTwoEqualFourDigitCodes() throws Exception {
        logIn();
        AppHost.launch(OptionActivity.class, null).findViewById(R.id.fragment_option_privacy_code).performClick();
        SetPrivacyCodeActivity set = (SetPrivacyCodeActivity) AppHost.follow();
        EditText code1 = set.findViewById(R.id.setPrivacyCodeActivityEt1);
        EditText code2 = set.findViewById(R.id.setPrivacyCodeActivityEt2);
        set.findViewById(R.id.setPrivacyCodeActivitySwitch).performClick();
        // Pressing the switch before any code is saved only prompts for four digits.
        assertEquals(str(R.string.inputFourPrivacyNumbers), ShadowToast.getTextOfLatestToast());
        for (String[] codes : new String[][] {{"1234", "1235"}, {"123", "123"}, {"1234", "1234"}}) {
            code1.setText(codes[0]);
            code2.setText(codes[1]);
            set.findViewById(R.id.setPrivacyCodeActivitySubmit).performClick();
            // Only the third pair is valid. The mismatched pair and the three-digit pair both fail
            // with the same toast.
            boolean saved = codes[1].equals("1234");
            assertEquals(str(saved ? R.string.succedeInSetttingPrivacyCode : R.string.inputFourSameNubers),
                    ShadowToast.getTextOfLatestToast());
            // A failure clears both boxes, so their joined text is "". Success leaves "1234" in
            // each.
            assertEquals(saved ? "12341234" : "", code1.getText().toString() + code2.getText());
            // The check flag stays null in the status file until a valid code is saved.
            assertEquals(saved, !status().isNull(str(R.string.JSONEntryCheckPrivacyCode)));
        }
        assertEquals("1234", status().getString(str(R.string.JSONEntryPrivacyCode)));
        assertTrue(status().getBoolean(str(R.string.JSONEntryCheckPrivacyCode)));

        // With a code saved, the switch turns checking off again.
        set.findViewById(R.id.setPrivacyCodeActivitySwitch).performClick();
        assertFalse(status().getBoolean(str(R.string.JSONEntryCheckPrivacyCode)));
    }

    @Test
    public void privacyCodeOpensCallerShakesOnWrongCodeAndForgetLogsOut() throws Exception {
        logIn();
        JSONObject status = status();
        // Writes a code and turns checking on directly in the status file, so this screen is
        // tested without SetPrivacyCodeActivity.
        status.put(str(R.string.JSONEntryPrivacyCode), "1234");
        status.put(str(R.string.JSONEntryCheckPrivacyCode), true);
        ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(app), status.toString());

        PrivacyCodeActivity privacy = AppHost.launch(PrivacyCodeActivity.class, new Intent(app, PrivacyCodeActivity.class)
                .putExtra(str(R.string.ExtraBackActivityName), MeActivity.class.getName()));
        EditText first = privacy.findViewById(R.id.codeOne);
        // A wrong code starts nothing, empties the boxes and puts focus back on the first one.
        type(privacy, "1235");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", first.getText().toString() + text(privacy, R.id.codeFour));
        assertTrue(first.isFocused());
        // The flag is set just before the right code, so its reset can be observed.
        ILBParamStatus.getInstance().setFlagPrivacyCode(true);
        type(privacy, "1234");
        assertEquals(MeActivity.class.getName(), started());
        assertFalse(ILBParamStatus.getInstance().getFlagPrivacyCode());

        // Without the back-activity extra, the right code leads to ControlPanelActivity.
        privacy = AppHost.launch(PrivacyCodeActivity.class, new Intent(app, PrivacyCodeActivity.class));
        type(privacy, "1234");
        assertEquals(ControlPanelActivity.class.getName(), started());

        ArrayList<View> forget = new ArrayList<>();
        // The Forget view is found by its text.
        privacy.getWindow().getDecorView().findViewsWithText(forget, str(R.string.txtForget), View.FIND_VIEWS_WITH_TEXT);
        forget.get(0).performClick();
        assertEquals(LoginActivity.class.getName(), started());
        // Forget turns off both the privacy check and the login status, and opens LoginActivity.
        assertFalse(status().getBoolean(str(R.string.JSONEntryCheckPrivacyCode)));
        assertFalse(status().getBoolean(str(R.string.JSONEntryLoginStatus)));
    }

    @Test
    public void deviceInfoShowsLabelsAndGoesBackToDeviceList() throws Exception {
        DeviceInfoActivity device = AppHost.launch(DeviceInfoActivity.class, new Intent(app, DeviceInfoActivity.class));
        assertEquals(str(R.string.txtDevInfoName), text(device, R.id.deviceInfoName));
        assertEquals(str(R.string.txtDevInfoDeadline), text(device, R.id.deviceInfoDeadline));
        device.findViewById(R.id.device_info_ib_back).performClick();
        assertTrue(AppHost.follow() instanceof DeviceListActivity);
    }

    @Test
    public void logoutAsksThenClearsEverythingAndEndsTheApp() throws Exception {
        logIn();
        MeActivity me = AppHost.launch(MeActivity.class, null);
        me.findViewById(R.id.ib_switch).performClick();
        // Cancelling logout leaves the login status, cookies and modes as they were.
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(status().getBoolean(str(R.string.JSONEntryLoginStatus)));
        assertFalse(ILBPersistentCookieStore.getInstance().getCookies().isEmpty());
        assertFalse(ModeManager.getInstance().getModes().isEmpty());
        // Begins a click. After logout the test expects no click info left to post.
        ILBClickInfoManager.getInstance().clickStart(System.currentTimeMillis());

        me.findViewById(R.id.ib_switch).performClick();
        SecurityManager old = System.getSecurityManager();
        // While installed, any System.exit throws a SecurityException carrying its status instead
        // of stopping the test JVM. checkPermission is emptied so that every other check passes,
        // including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            fail("no System.exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        assertFalse(ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(app)));
        assertFalse(ILBFileUtils.fileExists(ILBFileUtils.getUserDir(uid)));
        assertEquals(LoginActivity.class.getName(), started());
        assertTrue(me.isFinishing());
        assertFalse(ILBClickInfoManager.getInstance().needPostUserClickInfo());
        assertTrue(ModeManager.getInstance().getModes().isEmpty());
        assertTrue(ILBPersistentCookieStore.getInstance().getCookies().isEmpty());
    }

    /** Registers USER on the server, then logs in through LoginActivity and waits for the saved user info. */
    private void logIn() throws Exception {
        // Registers with the same password hash the app computes, so the typed PASSWORD logs in.
        post(R.string.URLRegister, form(R.string.FormNameRegister, R.string.FormEntryUsername, USER,
                R.string.FormEntryPassword, hash(PASSWORD)));
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        String statusFile = ILBFileUtils.getStatusFilePath(app);
        // Before filling in the form, waits until the status file exists and contains a CSRF token
        // entry.
        AppHost.waitFor(() -> ILBFileUtils.fileExists(statusFile)
                && String.valueOf(ILBFileUtils.readFromFile(statusFile)).contains(str(R.string.JSONEntryCsrfToken)), 10000);
        ((EditText) login.findViewById(R.id.editUsername)).setText(USER);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        login.findViewById(R.id.fragment_login_ib_login).performClick();
        // Waits until a UID exists, the user info file is written and no mode data is in flight.
        AppHost.waitFor(() -> ILBUtils.getUID() != null && ILBFileUtils.fileExists(userInfoFile())
                && !ModeManager.getInstance().getDataOnFlight(), 10000);
        uid = ILBUtils.getUID();
        // Clears the activity starts and toasts caused by logging in, so tests see only their own.
        shadowOf(app).clearNextStartedActivities();
        ShadowToast.reset();
    }

    /**
     * The result is MD5 of: the first 8 characters of MD5(USER), then MD5(Base64(password) +
     * MD5(USER)), then characters 8 to 15 of MD5(USER).
     */
    private static String hash(String password) {
        String salt = ILBMD5Util.MD5(USER);
        return ILBMD5Util.MD5(salt.substring(0, 8) + ILBMD5Util.MD5(FastBase64.encodeToString(password.getBytes(), false)
                + ILBMD5Util.MD5(USER)) + salt.substring(8, 16));
    }

    /** One form of (entry resource id, value) pairs, as the app builds them. */
    private Map<String, Map<String, String>> form(int name, Object... entries) {
        // Even positions hold string resource ids and odd positions hold values, turned to strings
        // with toString. The result is one map keyed by the form's name resource.
        HashMap<String, String> data = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            data.put(str((Integer) entries[i]), entries[i + 1].toString());
        }
        return Collections.singletonMap(str(name), data);
    }

    /** Posts a form straight to the server; returns the status code and the body. */
    private String post(int url, Map<String, Map<String, String>> form) throws IOException {
        // The URL resource is a path appended to the local server's port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + str(url))
                .openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(ILBNetworkUtils.httpBuildQuery(form).getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        // A non-200 reply returns only the code and a space, for example "502 ", so callers can
        // test the prefix.
        return code + " " + (code == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
    }

    private JSONObject userInfoOnServer() throws Exception {
        String reply = post(R.string.URLGetUserInfo, form(R.string.FormNameGetUserInfo, R.string.FormEntryUID, uid));
        // substring(4) drops "200 ". The body is a JSON string literal holding the info JSON, so
        // it is parsed twice. A non-200 reply leaves nothing to parse, and the parse throws.
        return new JSONObject((String) new JSONTokener(reply.substring(4)).nextValue());
    }

    private boolean logInOnServer(String password) throws IOException {
        return post(R.string.URLLogin, form(R.string.FormNameLogin, R.string.FormEntryUsername, USER,
                R.string.FormEntryPassword, hash(password))).startsWith("200");
    }

    private JSONObject status() throws Exception {
        return new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(app)));
    }

    private String userInfoFile() {
        // Uses ILBUtils.getUID rather than the uid field, so logIn can call it before uid is
        // assigned.
        return ILBFileUtils.getUserDir(ILBUtils.getUID()) + File.separator + ILBConfig.instance().getUserInfoDB();
    }

    private String photoFile() {
        return ILBFileUtils.getUserDir(uid) + File.separator + ILBConfig.instance().getPicFileDir() + "/photo.png";
    }

    private String str(int id) {
        return app.getString(id);
    }

    private String started() {
        // Each call takes the next recorded start. With no start left it throws instead of
        // returning a name.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Types digits into the privacy code boxes as a user does: each box hands the focus on. */
    private static void type(Activity activity, String digits) {
        // Focuses the first box, then puts one digit into each box in order. digits must have at
        // least four characters.
        int[] boxes = {R.id.codeOne, R.id.codeTwo, R.id.codeThree, R.id.codeFour};
        activity.findViewById(R.id.codeOne).requestFocus();
        for (int i = 0; i < 4; i++) {
            ((EditText) activity.findViewById(boxes[i])).setText(digits.substring(i, i + 1));
        }
    }

    /** Types text into the latest dialog's edit box and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void clickButton(AlertDialog dialog, int which) {
        // Resets toasts before the click so that waitForToast matches only a toast the click
        // produced. Idling the looper then runs the click's handlers.
        ShadowToast.reset();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void waitForToast(int text) throws InterruptedException {
        // Polls for up to 10 seconds until the latest toast equals the resource text.
        AppHost.waitFor(() -> str(text).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }
}
