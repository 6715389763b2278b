/*
 * Robolectric tests for three rules behind the control panel: when a ViewFlow changes page or
 * reports a vertical drag, which notification frames ILBBleService passes on to bound clients, and
 * how failed click-info posts build up in the user's buffer file. The two service tests bind to
 * the service and drive it with numbered messages through send. Each send idles the main looper,
 * so replies and state changes are delivered before the next step runs. ILBDeviceStandIn answers
 * the scan and pushes frames to the phone once a link exists.
 */
package com.zenrilix.ileberryapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.View;
import android.widget.ArrayAdapter;

import com.zenrilix.ileberryapk.ble.ILBBleService;
import com.zenrilix.ileberryapk.callback.LoginAndPostClickInfoCallback;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.device.ILBDeviceStandIn;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.taptwo.android.widget.ViewFlow;

/** The rules under the control panel: the pager's gestures, the device's reply frames, the click-info buffer. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
    /**
     * Passed unchanged as the obj of message 10. It is sent once before any connection and once
     * after the link has dropped.
     */
    private static final String MODE = "FE0C53430101201810040A01";
    private final Context mApp = RuntimeEnvironment.getApplication();
    // Held: the service's handler keeps only a weak reference to it.
    private ILBBleService mService;

    @Test
    public void pagerSwitchesOnAFlingOrPastHalfAPageAndReportsVerticalDrags() {
        ViewFlow flow = new ViewFlow(mApp, null);
        flow.setAdapter(new ArrayAdapter<>(mApp, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        flow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Fixed at 300×300, so half a page is 150 pixels wide for the drags below.
        flow.layout(0, 0, 300, 300);
        List<Integer> pages = new ArrayList<>();
        flow.setOnViewSwitchListener((view, position) -> pages.add(position));
        int[] moved = new int[1];
        flow.setOnViewYMoveProcessListener(y -> moved[0] = y);

        // Of the three leftward drags, only -200 goes past half the page. -100 and -60 both stop
        // short of 150, so exactly one of those two switches on its speed alone, and the pages 1
        // then 2 are recorded.
        ControlPanelTest.drag(flow, -100, 0, 2000);
        ControlPanelTest.drag(flow, -60, 0, 30);
        ControlPanelTest.drag(flow, -200, 0, 2000);
        assertEquals(List.of(1, 2), pages);
        // A mostly vertical drag of -150 arrives at the Y-move listener as +150 and switches no
        // page, so the list stays at two entries.
        ControlPanelTest.drag(flow, 10, -150, 2000);
        assertEquals(150, moved[0]);
        assertEquals(2, pages.size());
    }

    @Test
    public void serviceReportsOnlyBatteryAndModeFramesWithTheFlagAndType() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ILBDeviceStandIn device = new ILBDeviceStandIn(mApp);
        mService = Robolectric.buildService(ILBBleService.class).create().get();
        Messenger to = new Messenger(mService.onBind(null));
        List<Bundle> replies = new ArrayList<>();
        Messenger me = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            // Only what 12 carries frame data. Other replies are consumed and ignored.
            if (m.what == 12) {
                replies.add(m.getData());
            }
            return true;
        }));
        // Messages 1, 3 and 6 are sent in this order, with the scan answered in between, so that a
        // link to the device's address exists before any frame is pushed.
        send(to, me, 1, null);
        send(to, me, 3, null);
        device.answerScan();
        send(to, me, 6, ILBDeviceStandIn.ADDRESS);

        // The flag resource is a hex string, cast to one byte; f + 1 below is therefore a flag
        // that never matches.
        byte f = (byte) Integer.parseInt(mApp.getString(R.string.bleResponseFlag), 16);
        device.notifyPhone(new byte[] {f, 0, 0x52, 0x41, 85});
        device.notifyPhone(new byte[] {f, 0, 0x52, 0x43, 0x4E});
        // Each frame from here on changes one thing from the two accepted ones: the flag, the
        // third byte (0x34, 0x5A), the fourth byte (0x42, 0xC1) or a missing value byte. None of
        // them may produce a reply.
        device.notifyPhone(new byte[] {(byte) (f + 1), 0, 0x52, 0x41, 85});
        device.notifyPhone(new byte[] {f, 0, 0x34, 0x41, 85});
        device.notifyPhone(new byte[] {f, 0, 0x52, 0x42, 1});
        device.notifyPhone(new byte[] {f, 0, 0x52, 0x43});
        device.notifyPhone(new byte[] {f, 0, 0x5A, 0x41, 85});
        device.notifyPhone(new byte[] {f, 0, 0x52, (byte) 0xC1, 85});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, replies.size());
        // The battery frame's last byte, 85, and the mode frame's 0x4E come back as ints under
        // their action keys.
        assertEquals(85, replies.get(0).getInt(ILBBleService.ACTION_BATTERY_DATA_AVAILABLE));
        assertEquals(0x4E, replies.get(1).getInt(ILBBleService.ACTION_UPDATE_MODE_RESPONSE));
    }

    @Test
    public void serviceTellsEveryClientStopsItsScanAndClosesEachLink() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ILBDeviceStandIn device = new ILBDeviceStandIn(mApp);
        mService = Robolectric.buildService(ILBBleService.class).create().get();
        Messenger to = new Messenger(mService.onBind(null));
        List<Integer> states = new ArrayList<>();
        Messenger[] clients = new Messenger[2];
        for (int i = 0; i < 2; i++) {
            // The handler always returns true, because add returns true. It records arg1 only for
            // what 5, so each registered client adds one entry per state change.
            clients[i] = new Messenger(new Handler(Looper.getMainLooper(), m -> m.what != 5 || states.add(m.arg1)));
            send(to, clients[i], 1, null);
        }
        // A command and a disconnect before any connection are dropped.
        send(to, clients[0], 10, MODE);
        send(to, clients[0], 11, ILBDeviceStandIn.ADDRESS);

        BluetoothDevice[] found = new BluetoothDevice[1];
        // This scan callback exists only to capture the BluetoothDevice that the answered scan
        // reports. It is removed again right after.
        BluetoothAdapter.LeScanCallback mine = (d, rssi, record) -> found[0] = d;
        send(to, clients[0], 3, null);
        adapter.startLeScan(mine);
        device.answerScan();
        adapter.stopLeScan(mine);
        send(to, clients[0], 6, ILBDeviceStandIn.ADDRESS);
        send(to, clients[0], 6, ILBDeviceStandIn.ADDRESS);
        // Advances the main looper clock by five seconds, so work the service posts with a delay
        // runs before the scan and GATT checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        List<BluetoothGatt> gatts = shadowOf(found[0]).getBluetoothGatts();
        // The second connect to the same address leaves the first GATT closed.
        assertTrue(shadowOf(gatts.get(0)).isClosed());

        shadowOf(found[0]).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatts.get(1)).isClosed());
        // A command sent after the link dropped opens no third GATT and adds no state.
        send(to, clients[0], 10, MODE);
        // Every state appears twice in a row, once for each of the two registered clients.
        assertEquals(List.of(1, 1, 2, 2, 4, 4, 5, 5, 4, 4, 5, 5, 1, 1), states);
        assertEquals(2, gatts.size());
    }

    /**
     * Sends one message with replyTo set, then drains the main looper. A RemoteException becomes
     * an AssertionError, so a failed send fails the test instead of being caught by it.
     */
    private static void send(Messenger to, Messenger replyTo, int what, Object obj) {
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = replyTo;
        try {
            to.send(msg);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFailedClickInfoPostAddsToTheBufferAndItsRetryCount() throws Exception {
        ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(mApp),
                new JSONObject().put(mApp.getString(R.string.FormEntryUID), "1").toString());
        new File(ILBFileUtils.getUserDir("1")).mkdirs();
        // Runs only after the status file holds UID "1" and that user's directory exists.
        AppHost.newProcess();
        ILBClickInfoManager clicks = ILBClickInfoManager.getInstance();
        // A 502 result whose value is "IOException" is what each callback below treats as a failed
        // post.
        String failed = new JSONObject().put(mApp.getString(R.string.JSONEntryHttpResult), new JSONObject()
                .put(mApp.getString(R.string.JSONEntryHttpStatusCode), 502)
                .put(mApp.getString(R.string.JSONEntryHttpResultValue), "IOException")).toString();
        for (int i = 0; i < 2; i++) {
            // The 10 ms sleep keeps the two rounds' currentTimeMillis start times apart.
            SystemClock.sleep(10);
            clicks.clickStart(System.currentTimeMillis());
            clicks.clickStop(System.currentTimeMillis() + 5000);
            new LoginAndPostClickInfoCallback(ILBUtils.buildClickInfoForm()).callback(failed);
        }
        JSONObject buffered = new JSONObject(ILBFileUtils.readFromFile(
                ILBFileUtils.getUserDir("1") + File.separator + ILBConfig.instance().getClickInfo()));
        // Two failed posts leave two buffered clicks and a retry count of 2.
        assertEquals(2, buffered.getInt(mApp.getString(R.string.JSONEntryRetryNum)));
        assertEquals(2, buffered.getJSONArray(mApp.getString(R.string.JSONEntryClickInfo)).length());
    }
}
