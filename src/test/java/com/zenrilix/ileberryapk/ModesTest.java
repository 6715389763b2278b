/*
 * Drives the mode screens through Robolectric against a server started in-process, with a fresh
 * signed-in user for every test. setUp resets the process, starts the server, binds the BLE
 * service and registers and signs in, so the mode DB already exists when a test begins. The tests
 * then read both the views and the mode DB file: the selection list, the "More modes" row, swipe
 * deletion, the details list, and the control panel reached by going back. The main looper is
 * advanced in fixed steps of time so that posted work and layout complete before the assertions
 * run.
 */
package com.zenrilix.ileberryapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrilix.ileberryapk.activities.ControlPanelActivity;
import com.zenrilix.ileberryapk.activities.LoginActivity;
import com.zenrilix.ileberryapk.activities.ModeDetailsListActivity;
import com.zenrilix.ileberryapk.activities.ModeSelectionActivity;
import com.zenrilix.ileberryapk.activities.RegistActivity;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.device.ILBDeviceStandIn;
import com.zenrilix.ileberryapk.ble.ILBBleService;
import com.zenrilix.ileberryapk.server.ILBStubServer;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

/** The mode screens, reached after signing in through the app (server modes 1-8, the sign-in saves 1-6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ModesTest {
    private static final String USER = "modes@example.com";
    private static final String PASSWORD = "modes-secret";
    /**
     * Server order of the modes: the selection list shows the first six, and the details list
     * shows all eight.
     */
    private static final String[] NAMES = {"Gentle Wave", "Steady Beat", "Ripple", "Deep Tide", "Whirl", "Crescendo",
            "Starlight", "Calm Night"};
    /**
     * Two tests hold this object's monitor while they check the progress dialog. They wait for the
     * list adapter only after releasing it.
     */
    private ILBStubServer mServer;
    // Held: the service's handler keeps only a weak reference to it.
    private ILBBleService mService;

    @Before
    public void setUp() throws Exception {
        // Must run first, so that no user, mode DB or manager state carries over from an earlier
        // test into the sign-in below.
        AppHost.newProcess();
        mServer = AppHost.startServer();
        mService = AppHost.bindBleService();
        logIn();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Registers USER by e-mail, signs in on LoginActivity and waits for the mode DB the sign-in writes. */
    private void logIn() throws Exception {
        // Registration comes before sign-in. The alert dialog is taken as the sign that the
        // register request has been answered.
        RegistActivity regist = AppHost.launch(RegistActivity.class, new Intent());
        ((EditText) regist.findViewById(R.id.username)).setText(USER);
        ((EditText) regist.findViewById(R.id.password)).setText(PASSWORD);
        regist.findViewById(R.id.fragment_regist).performClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        LoginActivity login = AppHost.launch(LoginActivity.class, new Intent());
        String status = ILBFileUtils.getStatusFilePath(login);
        // Sign-in is clicked only after the status file holds a csrf entry. Otherwise the fields
        // would be sent before that exchange has finished.
        AppHost.waitFor(() -> ILBFileUtils.fileExists(status) && ILBFileUtils.readFromFile(status).contains("csrf"), 10000);
        ((EditText) login.findViewById(R.id.editUsername)).setText(USER);
        ((EditText) login.findViewById(R.id.editPassword)).setText(PASSWORD);
        login.findViewById(R.id.fragment_login_ib_login).performClick();
        // The sign-in is taken as done only when the mode DB file appears. Every test reads or
        // deletes that file.
        AppHost.waitFor(() -> new File(modeDB()).exists(), 10000);
    }

    private static String modeDB() {
        // The path depends on the UID of the signed-in user, so it is valid only after logIn has
        // run.
        return ILBFileUtils.getUserDir(ILBUtils.getUID()) + File.separator + ILBConfig.instance().getModeDB();
    }

    /**
     * Joins the ids in stored order with single spaces. For example, after the first mode is
     * deleted this gives "2 3 4 5 6 -1", where -1 is the id stored for the More row. An empty list
     * gives "".
     */
    private static String savedIds() throws Exception {
        JSONArray modes = new JSONObject(ILBFileUtils.readFromFile(modeDB())).getJSONArray("modeList");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < modes.length(); i++) {
            ids.append(modes.getJSONObject(i).getInt("id")).append(' ');
        }
        return ids.toString().trim();
    }

    private static void frames() {
        // Ten steps of 30 ms move the main looper clock forward by 300 ms in total. Delayed
        // messages run in order instead of all at once.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.slideCutListView);
    }

    private static String name(ListView list, int row) {
        // getChildAt sees only rows that are laid out. Row indexes up to 8 therefore rely on the
        // tall screen set in the class config.
        return ((TextView) list.getChildAt(row).findViewById(R.id.modeName)).getText().toString();
    }

    /** Opens the mode screen as after a restart: the modes come from the mode DB. */
    private static ModeSelectionActivity openModes() {
        ModeManager.getInstance().reset();
        ModeSelectionActivity screen = AppHost.launch(ModeSelectionActivity.class, new Intent());
        // Lets the list lay out its rows, so callers can read the child views at once.
        frames();
        return screen;
    }

    /** Drags the row three quarters of the list's width to the right. */
    private static void swipe(ListView list, int row) {
        // Aims at the vertical centre of the row, so the gesture stays on that row.
        int y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2;
        // Down at 10, one move at 60, then up at three quarters of the width. A 480-pixel list,
        // for example, ends the drag at x = 360.
        int[] xs = {10, 60, list.getWidth() * 3 / 4};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All three events share the down time t and are 100 ms apart.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, action, xs[i], y, 0));
        }
        frames();
    }

    @Test
    public void openFetchesModesWhenNoneSaved() throws Exception {
        // With no saved DB and no saved pictures, the screen has to fetch both from the server.
        ModeManager.getInstance().reset();
        new File(modeDB()).delete();
        String pictures = ILBFileUtils.getUserDir(ILBUtils.getUID()) + File.separator + ILBConfig.instance().getPicFileDir();
        ILBFileUtils.deleteDir(pictures);
        ModeSelectionActivity screen;
        ProgressDialog dialog;
        View spinner;
        synchronized (mServer) {
            screen = AppHost.launch(ModeSelectionActivity.class, new Intent());
            dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            spinner = screen.findViewById(R.id.pb_wait_mode);
            // Checked while the server is still locked, so the request cannot have finished yet.
            assertTrue(dialog.isShowing());
            assertEquals(View.VISIBLE, spinner.getVisibility());
        }
        ListView list = list(screen);
        AppHost.waitFor(() -> list.getAdapter() != null, 10000);
        frames();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, spinner.getVisibility());
        // Six modes plus the "More modes" row. Only the first row carries the check mark.
        assertEquals(7, list.getChildCount());
        assertEquals("More modes", name(list, 6));
        for (int i = 0; i < 7; i++) {
            View row = list.getChildAt(i);
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.selected).getVisibility());
            if (i < 6) {
                assertEquals(NAMES[i], name(list, i));
                assertNotNull(((ImageView) row.findViewById(R.id.modePic)).getDrawable());
                byte[] png = Files.readAllBytes(Paths.get(pictures, "mode_" + (i + 1) + ".png"));
                // Bytes 1 to 3 of every PNG file spell "PNG". This shows that the saved picture is
                // a real image file.
                assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    public void logoutClosesTheScreenAfterAPauseWithoutStop() {
        // Built directly, so the test controls the lifecycle: pause and resume without stop. The
        // logout broadcast must still finish the screen.
        ActivityController<ModeSelectionActivity> screen = Robolectric.buildActivity(ModeSelectionActivity.class, new Intent()).setup();
        screen.pause().resume();
        screen.get().sendBroadcast(new Intent(screen.get().getString(R.string.ActionLogout)));
        frames();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void chooseMovesCheckAndRestoresSavedCommand() throws Exception {
        ModeSelectionActivity screen = openModes();
        ModeManager modes = ModeManager.getInstance();
        String saved = modes.getModeItemAt(2).getCommand();
        // Changes the command held for row 2 before it is chosen. The click must restore the value
        // saved above.
        modes.getModeItemAt(2).updateCommand(1, 2, 3, "00");
        ListView list = list(screen);
        shadowOf(list).performItemClick(2);
        frames();
        assertEquals(2, modes.getCurrentModeIdx());
        assertEquals(saved, modes.getModeItemAt(2).getCommand());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, list.getChildAt(i).findViewById(R.id.selected).getVisibility());
        }
    }

    @Test
    public void chooseWhilePlayingSendsTheCommandAndShowsTheReply() throws Exception {
        // The control panel's menu buttons ask for layout on every layout pass: frames wait for the clock.
        ShadowChoreographer.setPaused(true);
        ILBDeviceStandIn device = new ILBDeviceStandIn(RuntimeEnvironment.getApplication());
        // The adapter is enabled before the panel opens, so the scan can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ControlPanelActivity panel = (ControlPanelActivity) AppHost.follow();
        frames();
        device.answerScan();
        // Gives the scan 5000 ms of looper time to find the device that answered, before its
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        frames();
        // Picks the first device in the dialog list to connect to.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView)).performItemClick(0);
        frames();
        panel.findViewById(R.id.playButton).performClick();
        // Lets the play command go out before mode selection opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        panel.findViewById(R.id.selectMode).performClick();
        ModeSelectionActivity screen = (ModeSelectionActivity) AppHost.follow();
        frames();
        shadowOf(list(screen)).performItemClick(3);
        frames();
        List<String> sent = device.getCommands();
        // Only the last command is checked, because play and connect send earlier ones.
        assertEquals("FE0C53430404403830021001", sent.get(sent.size() - 1));
        // The reply is shown as a toast that joins the update-mode text with the OK status text.
        assertEquals(screen.getString(R.string.toast_txt_ble_update_mode) + screen.getString(R.string.toast_txt_status_ok),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreAddsOnlyNewModesBeforeMore() throws Exception {
        ModeSelectionActivity screen = openModes();
        ListView list = list(screen);
        shadowOf(list).performItemClick(6);
        // Nine rows: the six modes, the two new ones from the server and the More row.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 9, 10000);
        frames();
        // Compared as sets, because the test does not fix the order of the two new modes.
        assertEquals(new HashSet<>(Arrays.asList("Starlight", "Calm Night")),
                new HashSet<>(Arrays.asList(name(list, 6), name(list, 7))));
        assertEquals("More modes", name(list, 8));
        shadowOf(list).performItemClick(8);
        // A second "more" finds nothing new. The row count must stay at nine.
        AppHost.waitFor(() -> "No new modes".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(9, list.getAdapter().getCount());
    }

    /** A deleted mode leaves the mode DB, so "more" brings it back. */
    @Test
    public void swipeDeletesModeButNotMore() throws Exception {
        ModeSelectionActivity screen = openModes();
        ListView list = list(screen);
        swipe(list, 0);
        // Seven rows drop to six. Mode 1 leaves both the list and the DB.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Steady Beat", name(list, 0));
        assertEquals("2 3 4 5 6 -1", savedIds());
        // Row 5 is now the More row. Swiping it must change neither the list nor the DB.
        swipe(list, 5);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("More modes", name(list, 5));
        assertEquals("2 3 4 5 6 -1", savedIds());
        shadowOf(list).performItemClick(5);
        // Five modes are left, so "more" adds modes 1, 7 and 8 back: 5 + 3 + More = 9.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 9, 10000);
    }

    @Test
    public void detailsListShowsServerModesByOwnership() throws Exception {
        ModeDetailsListActivity details;
        ProgressDialog dialog;
        synchronized (mServer) {
            details = AppHost.launch(ModeDetailsListActivity.class, new Intent());
            dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
        }
        ListView list = details.findViewById(R.id.modeDetailsList);
        AppHost.waitFor(() -> list.getAdapter() != null, 10000);
        frames();
        assertFalse(dialog.isShowing());
        assertEquals(8, list.getChildCount());
        for (int i = 0; i < 8; i++) {
            View row = list.getChildAt(i);
            assertEquals(NAMES[i], ((TextView) row.findViewById(R.id.modeName)).getText().toString());
            // The six modes saved at sign-in get a delete button, and the other two get a download
            // button.
            int button = i < 6 ? R.drawable.mode_details_delete : R.drawable.bg_download;
            // Compared by constant state, because each getDrawable call returns a new instance.
            assertEquals(details.getDrawable(button).getConstantState(),
                    row.findViewById(R.id.download).getBackground().getConstantState());
        }
        details.findViewById(R.id.mode_details_list_ib_back).performClick();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ModeSelectionActivity.class.getName(), back.getComponent().getClassName());

        // Once the server is stopped, the fetch fails. The screen still sets an empty adapter and
        // shows a toast ending in the status code.
        AppHost.stopServer();
        ModeDetailsListActivity failed = AppHost.launch(ModeDetailsListActivity.class, new Intent());
        ListView empty = failed.findViewById(R.id.modeDetailsList);
        AppHost.waitFor(() -> empty.getAdapter() != null, 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 502"));
        assertEquals(0, empty.getAdapter().getCount());
    }

    @Test
    public void backShowsChosenModeOnControlPanel() throws Exception {
        // Paused for the same layout reason as in the other control panel test.
        ShadowChoreographer.setPaused(true);
        ControlPanelActivity panel = (ControlPanelActivity) AppHost.follow();
        panel.findViewById(R.id.selectMode).performClick();
        ModeSelectionActivity screen = (ModeSelectionActivity) AppHost.follow();
        frames();
        shadowOf(list(screen)).performItemClick(3);
        screen.findViewById(R.id.activity_mode_selection_ib_back).performClick();
        // Going back starts the control panel again, which follow returns.
        Activity back = AppHost.follow();
        frames();
        ViewFlow flow = back.findViewById(R.id.viewFlow);
        assertTrue(back instanceof ControlPanelActivity);
        assertNotNull(flow.getAdapter());
        // Each ViewFlow page is one width wide, so mode 3 means a scroll of 3 × width, for example
        // 1440 at a width of 480.
        assertEquals(3 * flow.getWidth(), flow.getScrollX());
    }
}
