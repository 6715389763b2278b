/*
 * Runs ControlPanelActivity in Robolectric with a real ILBBleService bound through AppHost and an
 * ILBDeviceStandIn that answers scans and records the commands it receives. setUp resets the app's
 * singletons, starts the server replacement, binds the service, turns Bluetooth on and writes a
 * status file for uid 1. Tests that need modes save them with saveModes, then launch, connect, and
 * often start playback through playing. The clock moves only when the test idles the main looper
 * in 50 ms steps through idleFor, so every message, scan timeout and animation is driven by those
 * calls. Results are read from the device's command list, the panel state, the status and user
 * files, toasts and dialogs.
 */
package com.zenrilix.ileberryapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrilix.ileberryapk.activities.ControlPanelActivity;
import com.zenrilix.ileberryapk.activities.MeActivity;
import com.zenrilix.ileberryapk.activities.ModeSelectionActivity;
import com.zenrilix.ileberryapk.activities.PrivacyCodeActivity;
import com.zenrilix.ileberryapk.activities.UsageStatusActivity;
import com.zenrilix.ileberryapk.ble.ILBBleService;
import com.zenrilix.ileberryapk.ble.ILBBleService.State;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.controller.ModeItem;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.device.ILBDeviceStandIn;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

/** The control panel driving the device stand-in through ILBBleService. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    /**
     * The command strings saved with the two modes; starting a mode sends its string to the device
     * unchanged, which lastCommand checks.
     */
    private static final String MODE0 = "FE0C53430101201810040A01";
    private static final String MODE1 = "FE0C53430202282828060801";
    private Context mApp;
    /**
     * Answers a scan when asked and keeps, in order, the commands the panel sends it.
     */
    private ILBDeviceStandIn mDevice;
    // Held: the service's handler keeps only a weak reference to it.
    private ILBBleService mService;
    /**
     * Set by launch; tests use it to pause, stop, restart and resume the same panel.
     */
    private ActivityController<ControlPanelActivity> mController;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The menu buttons ask for layout on every layout pass: frames must wait for the clock.
        ShadowChoreographer.setPaused(true);
        AppHost.newProcess();
        AppHost.startServer();
        // Registered before any panel launches, so the panel's bindService receives this service's
        // binder.
        mService = AppHost.bindBleService();
        mDevice = new ILBDeviceStandIn(mApp);
        // With Bluetooth on, launch scans at once instead of asking to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every test starts with a status file that holds only uid 1, and with that user's folder.
        writeStatus(new JSONObject());
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    private String s(int id) {
        return mApp.getString(id);
    }

    private void writeStatus(JSONObject status) throws Exception {
        // The uid is added to whatever status is given and the whole file is overwritten, so a
        // later call drops earlier flags.
        ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(mApp), status.put(s(R.string.FormEntryUID), "1").toString());
        // The user's folder must exist before the app writes mode, click or phone files into it.
        new File(ILBFileUtils.getUserDir("1")).mkdirs();
    }

    /** Two modes and the "more modes" card in the user's mode file, as the sign-in leaves them. */
    private void saveModes() {
        ModeManager modes = ModeManager.getInstance();
        modes.addMode(new ModeItem(1, "a", "", 0, "", "", MODE0, true, 0));
        modes.addMode(new ModeItem(2, "b", "", 0, "", "", MODE1, false, 0));
        modes.addMode(new ModeItem(s(R.string.ListEntryMoreMode), false));
        // dump writes the three entries to the user's mode file, and reset empties the list in
        // memory, so the panel has to load them from the file as after a sign-in.
        modes.dump();
        modes.reset();
    }

    private ControlPanelActivity launch() {
        // setup runs create, start and resume; the idle afterwards lets the panel's first messages
        // to the service arrive.
        mController = Robolectric.buildActivity(ControlPanelActivity.class).setup();
        idle();
        return mController.get();
    }

    private void connect() {
        mDevice.answerScan();
        // Five seconds of clock let the scan finish and fill the dialog's list; item 0 is the
        // first device found.
        idleFor(5000);
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
        shadowOf(list).performItemClick(0);
        idle();
    }

    private ControlPanelActivity playing() {
        saveModes();
        ControlPanelActivity panel = launch();
        connect();
        // Two seconds of clock let the start command reach the device and the play state settle.
        panel.findViewById(R.id.playButton).performClick();
        idleFor(2000);
        return panel;
    }

    private String lastCommand() {
        List<String> commands = mDevice.getCommands();
        // Throws if the device has received no command yet.
        return commands.get(commands.size() - 1);
    }

    /** Each message between the panel and the service waits for the clock to move. */
    private static void idle() {
        idleFor(500);
    }

    /** In steps: an animation begins at the frame after its start, not at the end of one long jump. */
    private static void idleFor(long ms) {
        // A call for 2000 ms becomes 40 steps of 50 ms, so frames and delayed messages fire at
        // their own times.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each moving the clock 50 ms and sleeping 20 ms of real time for
        // background threads; the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleFor(50);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A finger stroke by (dx, dy) from the middle of the view over ms, passing a fifth of the way. */
    static void drag(View view, int dx, int dy, long ms) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // All events share the down time t; with ms = 60 the moves are at t + 20 and t + 40 and
        // the up at t + 60, so for dx = -200 the first move is at -40 px and the second at the
        // full -200.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 3, MotionEvent.ACTION_MOVE, x + dx / 5f, y + dy / 5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * 2 / 3, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    @Test
    public void scanListsDeviceAndConnects() throws Exception {
        ControlPanelActivity panel = launch();
        // The scan dialog opens on launch, because Bluetooth is on.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        mDevice.answerScan();
        idleFor(5000);
        idle();
        ListView list = dialog.findViewById(R.id.dialogListView);
        String name = s(R.string.devNamePrefix) + "01";
        assertEquals(name, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Choosing the device connects, toasts its name and asks for the battery at once; the
        // device answers with 80%.
        idle();
        assertEquals(State.CONNECTED, panel.getState());
        assertTrue(ShadowToast.showedToast(name + s(R.string.toast_txt_ble_dev_connected)));
        assertEquals(s(R.string.BLECommandGetBattery), lastCommand());
        assertEquals(s(R.string.toast_txt_ble_dev_battery) + "80%", ShadowToast.getTextOfLatestToast());

        // With the level at 10, the next battery answer opens a dialog holding the battery view.
        mDevice.setBatteryLevel(10);
        panel.mServiceClient.sendBleReq(s(R.string.BLECommandGetBattery));
        idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.battery));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noDeviceShowsPlaceholderAndScanButtonsWork() {
        ControlPanelActivity panel = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without an answer, the scan ends with the not-found placeholder as item 0; clicking it
        // leaves the panel idle.
        idleFor(5000);
        idle();
        ListView list = dialog.findViewById(R.id.dialogListView);
        assertEquals(s(R.string.txtNotFoundAnyDevices), list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(State.IDLE, panel.getState());

        // Rescan hides the list while scanning, and it shows the device once the scan ends.
        dialog.findViewById(R.id.btnReScan).performClick();
        idle();
        assertEquals(State.SCANNING, panel.getState());
        assertEquals(View.GONE, list.getVisibility());
        mDevice.answerScan();
        idleFor(5000);
        idle();
        assertEquals(s(R.string.devNamePrefix) + "01", list.getAdapter().getItem(0));

        // Stop scan closes the dialog.
        dialog.findViewById(R.id.btnStopScan).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bluetoothOffAsksToEnableAndItsResultScans() {
        // With Bluetooth off the panel asks for it through an activity result; an OK result then
        // starts the scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ControlPanelActivity panel = launch();
        Intent request = shadowOf(panel).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(panel).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertEquals(State.SCANNING, panel.getState());
    }

    @Test
    public void playAndPauseDriveTheDevice() throws Exception {
        View play = playing().findViewById(R.id.playButton);
        String status = ILBFileUtils.getStatusFilePath(mApp);
        // Playing sends the first mode's command, starts one click record, sets the play flag in
        // the status file and shows the pause drawable.
        assertEquals(MODE0, lastCommand());
        assertTrue(ILBClickInfoManager.getInstance().isPlaying());
        assertEquals(1, ILBClickInfoManager.getInstance().getClickInfoMap().size());
        assertTrue(new JSONObject(ILBFileUtils.readFromFile(status)).getBoolean(s(R.string.JSONEntryPlayStatus)));
        assertEquals(R.drawable.bg_pause, shadowOf(play.getBackground()).getCreatedFromResId());

        // A second press sends stop, gives the click record an end time, clears the flag and
        // restores the start drawable.
        play.performClick();
        idleFor(2000);
        assertEquals(s(R.string.BLECommandStop), lastCommand());
        assertFalse(ILBClickInfoManager.getInstance().isPlaying());
        assertTrue(ILBClickInfoManager.getInstance().getClickInfoMap().values().iterator().next().getEndTime() > 0);
        assertFalse(new JSONObject(ILBFileUtils.readFromFile(status)).getBoolean(s(R.string.JSONEntryPlayStatus)));
        assertEquals(R.drawable.bg_start, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void playWhileConnectingLeavesThePlayButtonUsable() {
        saveModes();
        ControlPanelActivity panel = launch();
        View play = panel.findViewById(R.id.playButton);
        // The state is set straight to connecting; a press then must not start playback, and the
        // button must stay clickable.
        panel.stateChanged(State.CONNECTING);
        play.performClick();
        idle();
        assertTrue(play.isClickable());
        assertFalse(ILBClickInfoManager.getInstance().isPlaying());
    }

    @Test
    public void playWithoutModesFetchesThemAndRebuildsThePager() throws Exception {
        ControlPanelActivity panel = launch();
        ViewFlow flow = panel.findViewById(R.id.viewFlow);
        // With no saved modes the pager has no cells; play shows the no-mode toast and fetches the
        // modes from the server.
        assertEquals(0, flow.getChildCount());
        panel.findViewById(R.id.playButton).performClick();
        assertEquals(s(R.string.toast_no_mode), ShadowToast.getTextOfLatestToast());
        // The server replacement's first six modes and the "more modes" card, which gets no cell.
        waitFor(() -> flow.getChildCount() == 6);
        assertEquals(7, ModeManager.getInstance().getModes().size());
        assertEquals("Gentle Wave", ModeManager.getInstance().getModeItemAt(0).getName());
        // Saved for the next start.
        ModeManager.getInstance().reset();
        // reset then loadData reads the user's mode file again, so seven entries prove the fetched
        // list was written there.
        ModeManager.getInstance().loadData();
        assertEquals(7, ModeManager.getInstance().getModes().size());
    }

    @Test
    public void swipeSwitchesModeOnlyWhilePlaying() throws Exception {
        saveModes();
        ControlPanelActivity panel = launch();
        connect();
        ViewFlow flow = panel.findViewById(R.id.viewFlow);
        // A horizontal swipe while connected but not playing leaves the current mode at 0.
        drag(flow, -200, 0, 60);
        assertEquals(0, ModeManager.getInstance().getCurrentModeIdx());

        panel.findViewById(R.id.playButton).performClick();
        idleFor(2000);
        // A stroke up in mode 1, then a swipe to mode 2, which sends its command and starts a
        // second click record.
        drag(flow, 0, -250, 60);
        drag(flow, -200, 0, 60);
        assertEquals(1, ModeManager.getInstance().getCurrentModeIdx());
        assertEquals(MODE1, lastCommand());
        assertEquals(2, ILBClickInfoManager.getInstance().getClickInfoMap().size());
        // The step is now mode 2's: A, B and C are 40, so min((100 - 40) / 5, 40 / 5) = 8. The same
        // stroke as in mode 1 is a new level in mode 2, which starts from level 0.
        drag(flow, 0, -250, 60);
        assertEquals("FE0C53430202303030060800", lastCommand());
    }

    @Test
    public void verticalDragChangesStrengthByTheStep() {
        ControlPanelActivity panel = playing();
        ViewFlow flow = panel.findViewById(R.id.viewFlow);
        int sent = mDevice.getCommands().size();
        // Mode 1 has A=32, B=24, C=16: the step is min((100 - 32) / 5, 16 / 5) = 3. Moves of 50 are ignored.
        drag(flow, 0, -250, 60);
        // Exactly one command per stroke, with the update toast following it.
        assertEquals(sent + 1, mDevice.getCommands().size());
        assertEquals("FE0C53430101231B13040A00", lastCommand());
        assertEquals(s(R.string.toast_txt_ble_update_mode) + s(R.string.toast_txt_status_ok), ShadowToast.getTextOfLatestToast());
        // The stroke down by the same distance undoes the stroke up.
        drag(flow, 0, 250, 60);
        assertEquals("FE0C53430101201810040A00", lastCommand());
    }

    @Test
    public void locationIsReportedAgainAfterAnotherScreen() {
        launch();
        // The position is cleared while the panel is away; its restart and resume must report the
        // location again.
        mController.pause().stop();
        ILBParamStatus.getInstance().setPosition(null);
        mController.restart().resume();
        idle();
        assertNotNull(ILBParamStatus.getInstance().getPosition());
    }

    /** Clicks, then steps the view animation the click starts as drawing would: Robolectric draws no frames. */
    private static void clickAndAnimate(View view) {
        view.performClick();
        // The first getTransformation call starts the animation at the current time; after a
        // second of clock the second call applies its end state to the view.
        view.getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
        idleFor(1000);
        view.getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
    }

    @Test
    public void moreButtonMovesTheMenuAndItsButtonsOpenScreens() {
        ControlPanelActivity panel = launch();
        Button more = panel.findViewById(R.id.showMore);
        View[] menu = {panel.findViewById(R.id.selectMode), panel.findViewById(R.id.me), panel.findViewById(R.id.statistics)};
        clickAndAnimate(more);
        // Opened, the three buttons sit below the more button in order; closed again, each is back
        // at its position within half a pixel.
        assertTrue(menu[0].getY() > more.getY() + more.getHeight());
        assertTrue(menu[1].getY() > menu[0].getY() && menu[2].getY() > menu[1].getY());
        clickAndAnimate(more);
        for (View button : menu) {
            assertEquals(more.getY(), button.getY(), 0.5f);
        }

        Class<?>[] screens = {ModeSelectionActivity.class, MeActivity.class, UsageStatusActivity.class};
        for (int i = 0; i < menu.length; i++) {
            // getNextStartedActivity removes each intent, so every pass of the loop sees the start
            // caused by its own click.
            menu[i].performClick();
            assertEquals(screens[i].getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void clickInfoIsBufferedWhileTheServerIsDownAndSentLater() throws Exception {
        // The account is registered before playing, and again after the server restarts, as
        // AccountJobsTest does with a new server.
        register();
        ControlPanelActivity panel = playing();
        panel.findViewById(R.id.playButton).performClick();
        idleFor(2000);
        // With the server down, the pause buffers the clicks to a file with retry count 1, after
        // which the manager has nothing left to post.
        AppHost.stopServer();
        mController.pause();
        File clicks = new File(ILBFileUtils.getUserDir("1"), ILBConfig.instance().getClickInfo());
        waitFor(clicks::exists);
        assertEquals(1, new JSONObject(ILBFileUtils.readFromFile(clicks.getPath())).getInt(s(R.string.JSONEntryRetryNum)));
        assertFalse(ILBClickInfoManager.getInstance().needPostUserClickInfo());

        AppHost.startServer();
        register();
        File phone = new File(ILBFileUtils.getUserDir("1"), ILBConfig.instance().getPhoneInfo());
        // A buffered phone info file is placed too, so the final pause must send both files.
        ILBFileUtils.writeToFile(phone.getPath(), "{\"model\":\"x\"}");
        mController.resume();
        // Another play and stop makes fresh clicks; pausing and stopping with the server up sends
        // both buffered files and deletes them.
        panel.findViewById(R.id.playButton).performClick();
        idleFor(2000);
        mController.pause().stop();
        waitFor(() -> !clicks.exists() && !phone.exists());
    }

    private void register() throws Exception {
        Map<String, String> user = new HashMap<>();
        user.put(s(R.string.FormEntryUsername), "a@b.cn");
        user.put(s(R.string.FormEntryPassword), "pw");
        Map<String, Map<String, String>> form = new HashMap<>();
        form.put(s(R.string.FormNameRegister), user);
        String[] reply = new String[1];
        ILBAsyncTask task = new ILBAsyncTask(mApp);
        // Registers through the app's own ILBAsyncTask with the CSRF flag on; only the arrival of
        // the callback's raw reply is awaited, not its content.
        task.setCallbackListener(new ILBAsyncCallbackListener() {
            public void callback(String result) {
                reply[0] = result;
            }

            public void updateProgress(Integer progress) {
            }
        });
        task.execute(new ILBHttpParam(mApp, s(R.string.URLRegister), true, form));
        waitFor(() -> reply[0] != null);
    }

    @Test
    public void homeKeyLocksThePanelUntilTheRightCode() throws Exception {
        // The privacy code check is switched on with code 1234.
        writeStatus(new JSONObject().put(s(R.string.JSONEntryCheckPrivacyCode), true).put(s(R.string.JSONEntryPrivacyCode), "1234"));
        ControlPanelActivity panel = launch();
        // The home-key broadcast, then leaving and returning, makes the panel start the privacy
        // code screen when it resumes.
        mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        mController.pause().stop();
        idle();
        mController.restart().resume();
        Intent lock = shadowOf(panel).getNextStartedActivity();
        assertEquals(PrivacyCodeActivity.class.getName(), lock.getComponent().getClassName());

        PrivacyCodeActivity code = Robolectric.buildActivity(PrivacyCodeActivity.class, lock).setup().get();
        idle();
        int[] boxes = {R.id.codeOne, R.id.codeTwo, R.id.codeThree, R.id.codeFour};
        // Typing 1, 2, 3 and 4 into the four boxes in order, starting with focus on the first,
        // enters the right code: it returns to the panel and clears the privacy code flag.
        code.findViewById(boxes[0]).requestFocus();
        for (int i = 0; i < 4; i++) {
            ((EditText) code.findViewById(boxes[i])).setText(String.valueOf(i + 1));
        }
        assertEquals(ControlPanelActivity.class.getName(), shadowOf(code).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ILBParamStatus.getInstance().getFlagPrivacyCode());
    }

    @Test
    public void backAsksToExitAndCancelKeepsTheApp() {
        ControlPanelActivity panel = launch();
        // Back asks whether to exit; the negative button closes the question and leaves the panel
        // running.
        panel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.dialogControlExit), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertFalse(panel.isFinishing());
    }
}
