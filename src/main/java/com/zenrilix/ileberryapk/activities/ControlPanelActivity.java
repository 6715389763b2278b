/*
 * Runs the main control screen for a Bluetooth device, from finding and connecting a device to
 * changing how it plays. It binds to ILBBleService through the ILBBleServiceClient singleton, and
 * the service's callbacks (stateChanged, foundDevices, gotBattery, gotResponseRetCode) drive a
 * device-list dialog through scan, pick, connect and battery check. A ViewFlow pages through the
 * ModeManager modes. A horizontal switch sends the new mode's command, and a vertical drag shifts
 * all three strengths by a computed step and resends the command. Lifecycle methods register and
 * unregister receivers in pairs, start and stop location updates, and post click statistics, while
 * location fixes are stored in ILBParamStatus.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.ble.ILBBleService;
import com.zenrilix.ileberryapk.ble.ILBBleService.State;
import com.zenrilix.ileberryapk.callback.GetUsageStatusCallback;
import com.zenrilix.ileberryapk.callback.LoginAndPostClickInfoCallback;
import com.zenrilix.ileberryapk.config.ILBConst;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.controller.ILBBleServiceClient;
import com.zenrilix.ileberryapk.controller.ILBBleServiceClientCallback;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.controller.ModeImageAdapter;
import com.zenrilix.ileberryapk.controller.ModeItem;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.controller.UserStatsManager;
import com.zenrilix.ileberryapk.listener.ControlPanelMoreBtnListener;
import com.zenrilix.ileberryapk.listener.ControlPanelPlayBtnListener;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.log.ILBLoggerUtil;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.ViewFlow;

/**
 * Acts as the BLE client callback and as the location listener, so both the service and the
 * location client report into this one activity.
 */
public class ControlPanelActivity extends Activity implements ILBBleServiceClientCallback, BDLocationListener {

    /**
     * Stays null until onCreate assigns it, after the location setup and receiver registration
     * have already run.
     */
    private Logger mLogger = null;
    /**
     * Public so helper listeners built with this activity can reach the same client; it is the
     * shared singleton instance.
     */
    public ILBBleServiceClient mServiceClient;
    public ModeManager mModeManager;
    private ArrayAdapter<String> mDevAdapter; // device names list
    private ListView mDevlistView;
    private String mConnectedDevName;
    /**
     * The key holds the list position as well as the name, so two devices that report the same
     * name still map to their own MAC addresses.
     */
    private Map<Pair<Integer, String>, String> mDevBufferMap; // mac address's buffer,key is (index,name),value is macaddress
    private AlertDialog mDevicesDialog;
    private AlertDialog mLowBatteryDialog;
    private BroadcastReceiver mPrivacyCodeReceiver;
    private BroadcastReceiver mReceiver;
    /**
     * Last state reported by the service; onResume pushes it back into the client, and the swipe
     * handler sends mode changes only while it is CONNECTED.
     */
    private State mState = State.UNKNOWN;
    //Key point 0 represents center, and generally user will swipe up or down more than 100 pixel
    private int mLastPoint = 0;

    private int mCurrentModeIdx;
    /**
     * Compensation level of the current mode: moveY / 100 for an accepted drag, reset to 0 when
     * the mode changes.
     */
    private int mCurrentModeCompensation;
    /**
     * Set when the layout pass finds no modes; read by others through isNotShowModePics.
     */
    private boolean mNotShowModePic = false;
    /**
     * Number of 5-point steps the strongest channel can rise before reaching 100, for example (100
     * - 70) / 5 = 6.
     */
    private int mCurrentUpStep;
    /**
     * Number of 5-point steps the weakest channel can fall before reaching 0, for example 40 / 5 =
     * 8.
     */
    private int mCurrentDownStep;
    /**
     * Smaller of the up and down step counts, used as the amount added to or taken from each
     * strength on a drag.
     */
    private int mCurrentStep;
    /**
     * Static, so it is shared by every instance; onResume sets it and the play button layout
     * listener consumes it once.
     */
    private static boolean mNeedReCalc = false;
    /**
     * Last form built for posting click info, kept so the callback receives the same map that was
     * sent.
     */
    private Map<String, Map<String, String>> mClickInfoForm;

    private LocationClient mLocationClient;
    /**
     * Static holder so the static register and unregister helpers work on the same receiver
     * object.
     */
    private static HomeWatcherReceiver mHomeKeyReceiver = null;

    // Y axis direction
    private ViewFlow.ViewYMoveProcessListener mYMoveProcessor;

    /**
     * Called with the adapter's enabled flag. When disabled it asks the system to turn Bluetooth
     * on, and onActivityResult resumes with a scan. When enabled it starts a scan only if the
     * service is not already off, scanning, connecting or connected, so repeated status checks do
     * not restart work in progress.
     */
    public void enableBluetooth(boolean enable) {
        State state = mServiceClient.getState();
        if (!enable) {
            mLogger.info("start enable bluetooth intent");

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, ILBConst.ILB_REQUEST_ENABLE_BT);
        } else if (state == State.BLUETOOTH_OFF || state == State.SCANNING || state == State.CONNECTED || state == State.CONNECTING) {
            mLogger.info("ble state is " + state);
        } else {
            mLogger.info("ble state is enabled and is not scanning or connecting or connected so startScan, mState=" + state);
            try {
                mServiceClient.startScan();
            } catch (RemoteException e) {
                mLogger.error("Lost connection to service", e);
                // A RemoteException means the binder is gone, so the connection is released; the
                // same handling is repeated at every remote call in this class.
                unbindService(mServiceClient.getServiceConnection(false));
            }
        }

    }

    /**
     * Mirrors the service state into the field and the client before acting, so that getState and
     * the swipe handler see the new state even if the switch below throws.
     */
    @Override
    public void stateChanged(State newState) {
        mState = newState;
        mServiceClient.setState(newState);
        try {
            switch (mState) {
                case SCANNING:
                    // Non-cancelable while scanning, so the dialog leaves only through a device
                    // pick or stopScan.
                    mDevicesDialog.setCancelable(false);
                    mDevicesDialog.setCanceledOnTouchOutside(false);
                    mDevicesDialog.show();
                    setDialogFontSize(mDevicesDialog, 18);
                    break;
                // Reached when the service finds the adapter off; the result comes back to
                // onActivityResult under the same request code as enableBluetooth uses.
                case BLUETOOTH_OFF:
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, ILBConst.ILB_REQUEST_ENABLE_BT);
                    break;
                // Scan finished: the title changes from "scanning" to the device list, and the
                // list and buttons that reScan hid become visible again.
                case IDLE:
                    mDevicesDialog.setTitle(getResources().getString(R.string.dialog_device_list));
                    setDialogFontSize(mDevicesDialog, 18);
                    setDialogVisibility(View.VISIBLE);
                    ListView listView = mDevicesDialog.findViewById(R.id.dialogListView);

                    listView.setAdapter(mDevAdapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Builds the key from the clicked position and its label, matching how
                            // foundDevices stored it, so the right MAC is found even for duplicate
                            // names.
                            Pair<Integer, String> key = new Pair<>(i, mDevAdapter.getItem(i));
                            mLogger.info("click item position=" + i + " " + mDevAdapter.getItem(i) + " " + mDevBufferMap.get(key));

                            // Remembered so the CONNECTED toast and the DISCONNECTING call can
                            // name the device.
                            mConnectedDevName = mDevAdapter.getItem(i);

                            try {
                                mServiceClient.connectDevice(mDevBufferMap.get(key));
                            } catch (RemoteException e) {
                                mLogger.error("Lost connection to service", e);
                                unbindService(mServiceClient.getServiceConnection(false));
                            }

                            mDevicesDialog.dismiss();
                        }
                    });
                    // With no results a placeholder row is added, and the click listener set above
                    // is replaced by a no-op, so tapping the placeholder does not try to connect
                    // using a key that has no MAC.
                    if (mDevAdapter.isEmpty()) {
                        mLogger.info("not found any devices");
                        mDevAdapter.add(ILBContextUtil.getInstance().getResources().getString(R.string.txtNotFoundAnyDevices));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                mLogger.info("not found any devices so do nothing");
                            }
                        });
                    }
                    mDevAdapter.notifyDataSetChanged();
                    break;
                // After connecting, the battery level is requested; its answer arrives in
                // gotBattery, which also enables the play button.
                case CONNECTED:
                    Toast.makeText(this, mConnectedDevName + getResources().getString(R.string.toast_txt_ble_dev_connected), Toast.LENGTH_LONG).show();
                    mServiceClient.sendBleReq(getResources().getString(R.string.BLECommandGetBattery));
                    break;
                case DISCONNECTING:
                    mServiceClient.disconnectBle(mConnectedDevName);
                    break;
                default:
                    break;
            }
        } catch (RemoteException e) {
            mLogger.error("Lost connection to service", e);
            unbindService(mServiceClient.getServiceConnection(false));
        }
    }

    @Override
    public void gotBTStatus(boolean enabled) {
        enableBluetooth(enabled);
    }

    @Override
    public void foundDevices(Map<String, String> devMap) {
        mDevAdapter.clear();
        for (String macAddress : devMap.keySet()) {
            mLogger.info("loop tmpMap macAddress=" + macAddress);
            Pair<Integer, String> key = new Pair<>(mDevAdapter.getCount(), devMap.get(macAddress));
            mLogger.info("add key=" + key.first + "," + key.second + " value=" + macAddress + " into mDevBufferMap");
            mDevBufferMap.put(key, macAddress);
            mDevAdapter.add(devMap.get(macAddress));
        }
    }

    @Override
    public void gotBattery(int battery) {
        if (battery <= ILBConst.ILB_LOW_BATTERY) {
            showLowBatteryDialog();
        } else {
            Toast.makeText(this, ILBContextUtil.getInstance().getString(R.string.toast_txt_ble_dev_battery) + battery + "%", Toast.LENGTH_SHORT).show();
        }
        //set play button clickable
        findViewById(R.id.playButton).setClickable(true);
    }

    @Override
    public void gotResponseRetCode(int responseByte) {
        String responseStr;
        switch (responseByte) {
            case 0x59:
                responseStr = ILBContextUtil.getInstance().getResources().getString(R.string.toast_txt_status_ok);
                break;
            case 0x4E:
                responseStr = ILBContextUtil.getInstance().getResources().getString(R.string.toast_txt_status_fail);
                break;
            default:
                responseStr = ILBContextUtil.getInstance().getResources().getString(R.string.toast_txt_status_unknown);
                break;
        }
        Toast.makeText(this, ILBContextUtil.getInstance().getResources().getString(R.string.toast_txt_ble_update_mode) + responseStr, Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies the size to every TextView in the dialog's whole decor tree, including its title and
     * buttons, not just the content view.
     */
    private void setDialogFontSize(Dialog dialog, int fontSize) {
        Window window = dialog.getWindow();
        View view = window.getDecorView();
        setViewFontSize(view, fontSize);
    }

    /**
     * Depth-first walk: containers recurse into each child, and leaf TextViews (Button is one) get
     * the size, which this overload treats as sp. Views that are neither are left alone.
     */
    private void setViewFontSize(View view, int fontSize) {
        if (view instanceof ViewGroup) {
            ViewGroup rootView = (ViewGroup) view;
            int cnt = rootView.getChildCount();
            for (int i = 0; i < cnt; i++) {
                setViewFontSize(rootView.getChildAt(i), fontSize);
            }
        } else if (view instanceof TextView) {
            TextView textview = (TextView) view;
            textview.setTextSize(fontSize);
        }
    }

    /**
     * Built once and reused by showLowBatteryDialog. The positive button only has to close the
     * dialog, which AlertDialog does on its own after the listener returns.
     */
    private void initLowBatteryDialog() {
        View lowBatteryDialogContent = LayoutInflater.from(this).inflate(R.layout.low_battery_dialog, null);
        mLowBatteryDialog = new AlertDialog.Builder(this).setView(lowBatteryDialogContent).setPositiveButton(ILBContextUtil.getInstance().getResources().getString(R.string.btnTxtIKnow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        }).create();
    }

    /**
     * Creates the adapter that foundDevices fills and the dialog that stateChanged shows. The
     * dialog body comes from devices_dialog, whose dialogListView, button row and scan buttons are
     * found later by id.
     */
    private void initDevicesListDialog() {
        // Initializes list view adapter.
        mDevAdapter = new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1);
        mDevlistView = new ListView(this);
        mDevlistView.setFadingEdgeLength(0);
        mDevlistView.setAdapter(mDevAdapter);

        View scanDialogContent = LayoutInflater.from(this).inflate(R.layout.devices_dialog, null);
        mDevicesDialog = new AlertDialog.Builder(this).setTitle(R.string.title_progress_dialog_scanning).setView(scanDialogContent).create();
    }

    /**
     * Loads modes if none are cached, computes the current mode's step sizes, and wires three
     * ViewFlow hooks: a one-time adapter setup after layout, a horizontal switch handler and a
     * vertical drag handler. The step fields computed here are recomputed on each switch and read
     * by the drag handler.
     */
    public void initViewFlow() {
        // init mode data
        mModeManager = ModeManager.getInstance();

        // if there are no modes, load them
        if (null != mModeManager) {
            if (mModeManager.getModes().isEmpty()) {
                mModeManager.loadData();
                mLogger.info("after loading data mode count=" + mModeManager.getModes().size());
            }
        }

        // Taken from ModeManager, so a mode picked elsewhere is the starting page.
        mCurrentModeIdx = mModeManager.getCurrentModeIdx();
        if (mModeManager.getModeItemAt(mCurrentModeIdx) != null) {
            mCurrentModeCompensation = mModeManager.getModeItemAt(mCurrentModeIdx).getCompensation();
            final ModeItem currentModeItem = ModeManager.getInstance().getModeItemAt(mCurrentModeIdx);

            // Strengths are stored as strings and parsed here, so a non-numeric value throws
            // NumberFormatException out of initViewFlow.
            final String aStrStr = currentModeItem.getAStrength();
            final String bStrStr = currentModeItem.getBStrength();
            final String cStrStr = currentModeItem.getCStrength();
            final int aStrength = Integer.valueOf(aStrStr);
            final int bStrength = Integer.valueOf(bStrStr);
            final int cStrength = Integer.valueOf(cStrStr);
            try {
                // Rebuilds the current mode's command from its own strengths with the "01"
                // argument; the swipe handler uses "00" instead.
                currentModeItem.updateCommand(aStrength, bStrength, cStrength, "01");
            } catch (StringIndexOutOfBoundsException e1) {
                mLogger.error("there is no modes ,you need to download modes from server.");
            }

            List<Integer> all = new ArrayList<>();
            all.add(aStrength);
            all.add(bStrength);
            all.add(cStrength);
            int min = ILBUtils.min(all);
            int max = ILBUtils.max(all);
            // Step counts are in units of 5 strength points. Example: A=40, B=60, C=70 gives up =
            // (100-70)/5 = 6, down = 40/5 = 8, step = 6, so one step fits in both directions for
            // every channel.
            mCurrentUpStep = (100 - max) / 5;
            mCurrentDownStep = min / 5;
            mCurrentStep = Math.min(mCurrentDownStep, mCurrentUpStep);
        } else {
            // With no mode at this index there are no strengths, so the step fields keep their
            // defaults and only the compensation is reset.
            mCurrentModeCompensation = 0;
        }

        // Records the starting mode and compensation in the click statistics before any user
        // input.
        ILBClickInfoManager.getInstance().updateClickInfo(mCurrentModeIdx, mCurrentModeCompensation);

        //noinspection deprecation
        final ViewFlow viewFlow = findViewById(R.id.viewFlow);
        final Button play = findViewById(R.id.playButton);

        // Width and height are read only after layout, when they are real, and the listener
        // removes itself after the first run. Each mode image is sized 150 px smaller than the
        // play button in both directions.
        play.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = play.getViewTreeObserver();
                final int width = play.getWidth() - 150;
                final int height = play.getHeight() - 150;
                if (mModeManager.getModes().isEmpty()) {
                    mLogger.info("cannot show mode pics because mode list is null");
                    mNotShowModePic = true;
                } else {
                    mLogger.info("show mode pics " + mModeManager.getModes().size());
                    // The second argument opens the flow on the current mode instead of the first
                    // page.
                    viewFlow.setAdapter(new ModeImageAdapter(ControlPanelActivity.this, mModeManager.getModes(), width, height), mCurrentModeIdx);
                    mLogger.info("viewFlow finish setAdapter");
                }
                obs.removeOnGlobalLayoutListener(this);
            }
        });
        mLogger.info("set viewFlow onSwitch listener");
        //noinspection deprecation
        viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
            @Override
            public void onSwitched(View view, int i) {
                //switch mode only if state machine is playing and connected otherwise do not make sense
                if (ILBClickInfoManager.getInstance().isPlaying() && mState == State.CONNECTED) {
                    // @param i 切换到的View的position
                    mCurrentModeIdx = i;
                    // The new mode starts from its own command, so from compensation level 0.
                    mCurrentModeCompensation = 0;
                    // restart the play_mode tracking event for the new mode
                    if (ILBParamStatus.getInstance().getProMid() != i) {
                        // The Tencent stat "play_mode" event is ended and begun again with the new
                        // mode id only when the id really changed, so one timed event covers each
                        // stretch on a mode.
                        StatService.trackCustomEndKVEvent(ILBContextUtil.getInstance(), "play_mode", ILBParamStatus.getInstance().getProPlayInfo());
                        ILBParamStatus.getInstance().setProMid(i);
                        ILBParamStatus.getInstance().getProPlayInfo().setProperty("mid", Integer.toString(ILBParamStatus.getInstance().getProMid()));
                        StatService.trackCustomBeginKVEvent(ILBContextUtil.getInstance(), "play_mode", ILBParamStatus.getInstance().getProPlayInfo());
                    }
                    // Stop and start share one timestamp, so the stats show no gap between the old
                    // mode's click and the new one.
                    long ts = System.currentTimeMillis();
                    ILBClickInfoManager.getInstance().clickStop(ts);
                    ILBClickInfoManager.getInstance().clickStart(ts);

                    ILBClickInfoManager.getInstance().updateClickInfo(mCurrentModeIdx, mCurrentModeCompensation);

                    // reset mode data's compensation
                    ModeItem modeItem = ModeManager.getInstance().getModeItemAt(i);
                    // Drops any drag changes left on the newly selected mode before its command is
                    // sent, matching the compensation reset above.
                    modeItem.reset();
                    ModeManager.getInstance().setCurrentModeIdx(mCurrentModeIdx);
                    mLogger.info("switch current mode idx=" + mCurrentModeIdx + " mode id=" + modeItem.getID() + " current mode compensation=" + mCurrentModeCompensation + " modeitems cnt=" + ModeManager.getInstance().getModes().size());
                    // switch mode
                    ModeManager.getInstance().resetMode(mCurrentModeIdx);
                    try {
                        // Sends the new mode's command to the device; the reply comes back through
                        // gotResponseRetCode.
                        mServiceClient.sendBleReq(modeItem.getCommand());
                    } catch (RemoteException e) {
                        mLogger.error("Lost connection to service", e);
                        unbindService(mServiceClient.getServiceConnection(false));
                    }
                    // Same step computation as in initViewFlow, done again because each mode has
                    // its own strengths and so its own safe step size.
                    final ModeItem currentModeItem = ModeManager.getInstance().getModeItemAt(mCurrentModeIdx);

                    final String aStrStr = currentModeItem.getAStrength();
                    final String bStrStr = currentModeItem.getBStrength();
                    final String cStrStr = currentModeItem.getCStrength();
                    final int aStrength = Integer.valueOf(aStrStr);
                    final int bStrength = Integer.valueOf(bStrStr);
                    final int cStrength = Integer.valueOf(cStrStr);

                    List<Integer> all = new ArrayList<Integer>();
                    all.add(aStrength);
                    all.add(bStrength);
                    all.add(cStrength);
                    final int min = ILBUtils.min(all);
                    final int max = ILBUtils.max(all);
                    mCurrentUpStep = (100 - max) / 5;
                    mCurrentDownStep = min / 5;
                    mCurrentStep = Math.min(mCurrentDownStep, mCurrentUpStep);

                    mLogger.info("A=" + aStrength + " B=" + bStrength + " c=" + cStrength + " min=" + min + " max=" + max + " step=" + mCurrentStep + " cnt=" + ModeManager.getInstance().getModes().size());
                }
            }
        });
        // Paging is allowed only if playing when the view is built; the switch handler above still
        // checks both playing and the connection state.
        viewFlow.setSwitchable(ILBClickInfoManager.getInstance().isPlaying());

        mYMoveProcessor = new ViewFlow.ViewYMoveProcessListener() {
            @Override
            public void onViewYMove(int moveY) {
                // Accepts moves with 100 < |moveY| < 600. Java's integer division below then gives
                // compensation levels 1 to 5 or -1 to -5, and drags of 100 px or less never change
                // the level.
                if ((moveY < -100 && moveY > -600) || (moveY > 100 && moveY < 600)) {
                    // Key point 0 represents center, and generally user will swipe up or down more than 100 pixel
                    final ModeItem currentModeItem = ModeManager.getInstance().getModeItemAt(mCurrentModeIdx);

                    final String currentCmd = currentModeItem.getCommand();
                    final String aStrStr = currentModeItem.getAStrength();
                    final String bStrStr = currentModeItem.getBStrength();
                    final String cStrStr = currentModeItem.getCStrength();
                    final int aStrength = Integer.valueOf(aStrStr);
                    final int bStrength = Integer.valueOf(bStrStr);
                    final int cStrength = Integer.valueOf(cStrStr);

                    // Truncates toward zero: moveY = 250 gives 2, moveY = -150 gives -1, and moveY
                    // = 599 gives 5.
                    int newModeCompensation = moveY / 100;
                    // A drag that stays within the same 100 px band produces the same level and
                    // returns early, so one command is sent per band crossed, not per move event.
                    if (mCurrentModeCompensation != newModeCompensation) {
                        mCurrentModeCompensation = newModeCompensation;
                    } else {
                        return;
                    }

                    int newAStr;
                    int newBStr;
                    int newCStr;
                    //swipe up
                    if (moveY >= mLastPoint) {
                        newAStr = aStrength + mCurrentStep;
                        newBStr = bStrength + mCurrentStep;
                        newCStr = cStrength + mCurrentStep;
                    } else { //swipe down
                        newAStr = aStrength - mCurrentStep;
                        newBStr = bStrength - mCurrentStep;
                        newCStr = cStrength - mCurrentStep;
                    }

                    // Stored before sending so the next drag compares against this one even if the
                    // send fails.
                    mLastPoint = moveY;
                    // The "00" argument here differs from the "01" used when the mode is first
                    // built; the compensation level is saved on the item next to its new command.
                    currentModeItem.updateCommand(newAStr, newBStr, newCStr, "00");
                    currentModeItem.setCompensation(mCurrentModeCompensation);

                    mLogger.info("valid Y move distance=" + moveY + " cmd=" + currentCmd + " newCmd=" + currentModeItem.getCommand() + " A=" + aStrStr + "/" + newAStr + " B=" + bStrStr + "/" + newBStr + " C=" + cStrStr + "/" + newCStr + " upStep=" + mCurrentUpStep + " downStep=" + mCurrentDownStep + " step=" + mCurrentStep + " compensation=" + mCurrentModeCompensation + " mLastPoint=" + mLastPoint);
                    try {
                        mServiceClient.sendBleReq(currentModeItem.getCommand());
                    } catch (RemoteException e) {
                        mLogger.error("Lost connection to service", e);
                        unbindService(mServiceClient.getServiceConnection(false));
                    }
                }
            }
        };
        viewFlow.setOnViewYMoveProcessListener(mYMoveProcessor);
    }

    // set button background picture and set size
    private void initMenuButton(final Button btn, final int drawableResId, final View.OnClickListener listener) {
        btn.setBackgroundResource(drawableResId);

        btn.setOnClickListener(listener);

        btn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                btn.setMinHeight(btn.getWidth());
            }
        });
    }

    /**
     * Sets the play button's image and click listener, and gives the listener the geometry it
     * needs to animate between full size and the scaled "playing" corner position.
     */
    private void initPlayButton() {

        final Button play = findViewById(R.id.playButton);

        // setting background image
        play.setBackgroundResource(R.drawable.bg_start);

        final ControlPanelPlayBtnListener playBtnListener = new ControlPanelPlayBtnListener(this);


        play.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The one-shot flag is set by onResume. Until it is set this listener returns
                // without removing itself, so it stays registered and does the work on the first
                // layout after a resume.
                if (mNeedReCalc) {
                    mNeedReCalc = false;
                } else {
                    return;
                }

                ViewTreeObserver obs = play.getViewTreeObserver();
                final int playBtnOriginWidth = play.getWidth();
                final int playBtnOriginHeight = play.getHeight();

                // Left offset that centers the button across the screen: for a 1080 px screen and
                // a 400 px button, (1080-400)/2 = 340.
                final float playBtnCenterX = ((ILBUtils.getScreenMetrics(ControlPanelActivity.this).first - playBtnOriginWidth) / 2);

                //playBtnCenterY is the player btn center Y coordinate
                final float playBtnCenterY = ((ILBUtils.getScreenMetrics(ControlPanelActivity.this).second - ILBUtils.getStatusBarHeight(ControlPanelActivity.this) - playBtnOriginHeight) / 2);

                //scaleRatio is the ratio of scale,the smaller the value, the smaller the button
                final float scaleRatio = ILBConst.ILB_SCALE_BY;

                final int playBtnScaledHeight = (int) (playBtnOriginHeight * scaleRatio);
                final int playBtnScaledWidth = (int) (playBtnOriginWidth * scaleRatio);

                // Offset that moves the scaled button up and left by half the size it lost, less a
                // 10 dp margin. With a 400 px button and a 0.5 ratio, 200 - 100 = 100, and less a
                // 30 px margin (10 dp at 3x density) gives -70.
                final int leftTopX = -((playBtnOriginWidth / 2 - playBtnScaledWidth / 2) - ILBUtils.Dp2Px(ControlPanelActivity.this, 10));
                final int leftTopY = -((playBtnOriginHeight / 2 - playBtnScaledHeight / 2) - ILBUtils.Dp2Px(ControlPanelActivity.this, 10));

                playBtnListener.setBtnCenterCoordinate(playBtnCenterX, playBtnCenterY);
                playBtnListener.setBtnLeftTopCoordinate(leftTopX, leftTopY);
                playBtnListener.setScaleRatio(scaleRatio);
                
                // When returning while already playing, the button is shown at once in its small
                // corner form with the pause image instead of the start image.
                if (ILBClickInfoManager.getInstance().isPlaying()) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(playBtnScaledWidth, playBtnScaledHeight);
                    play.setLayoutParams(layoutParams);
                    play.setBackgroundResource(R.drawable.bg_pause);
                    play.setX(leftTopX);
                    play.setY(leftTopY);
                }

                // Removed only after a real computation, so each resume triggers exactly one
                // recalculation.
                obs.removeOnGlobalLayoutListener(this);
            }
        });


        play.setOnClickListener(playBtnListener);

    }

    // set mode select btn's onClick listener
    View.OnClickListener clickModeSelectButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {

            Intent intent = new Intent(v.getContext(), ModeSelectionActivity.class);
            // CLEAR_TOP brings an existing instance of the target screen forward and drops screens
            // above it, rather than stacking another copy; the two handlers below do the same.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    // set me btn's onCLick listener
    View.OnClickListener clickMeButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), MeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    // set Statistics btn's onClick listener
    View.OnClickListener clickStatisticsButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), UsageStatusActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    // set showMore btn's onClick listener
    private void initShowMoreButton() {

        final Button showMore = findViewById(R.id.showMore);

        // setting init background image
        showMore.setBackgroundResource(R.drawable.bg_more);

        // default show mode select btn, me btn and statistics btn
        showMore.setTag(true);

        //moreBtnListener handles clicks on the more btn
        final ControlPanelMoreBtnListener moreBtnListener = new ControlPanelMoreBtnListener(this);
        showMore.setOnClickListener(moreBtnListener);

        showMore.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            //mMoreOriginY is the more btn origin Y coordinate
            float mMoreOriginY = 0;
            float mModeSelectY;
            float mMeY;
            float mStatY;

            @Override
            public void onGlobalLayout() {

                // Positions are stacked one button width plus 10 dp apart. With origin 1000, width
                // 150 and a 30 px gap, the targets are 1180, 1360 and 1540.
                showMore.setHeight(showMore.getWidth());
                mMoreOriginY = showMore.getY();

                mModeSelectY = (mMoreOriginY + showMore.getWidth() + ILBUtils.Dp2Px(ControlPanelActivity.this, 10));
                mMeY = (mModeSelectY + showMore.getWidth() + ILBUtils.Dp2Px(ControlPanelActivity.this, 10));
                mStatY = (mMeY + showMore.getWidth() + ILBUtils.Dp2Px(ControlPanelActivity.this, 10));

                moreBtnListener.setMoreOriginY(mMoreOriginY);
                moreBtnListener.setModeSelectY(mModeSelectY);
                moreBtnListener.setMeY(mMeY);
                moreBtnListener.setStatY(mStatY);

                // Runs once; later layout changes do not move the stored targets.
                showMore.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });

    }


    /**
     * Clears any play state left from an earlier run. Playing is stopped in memory, then the
     * status file is rewritten only when its play entry is missing or true, so a stored false is
     * left as it is. A missing file is skipped, and parse or read errors reach the caller.
     */
    private void resetPlayingStatus() throws JSONException, IOException {
        if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(ControlPanelActivity.this))) {
            JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ControlPanelActivity.this)));
            ILBClickInfoManager.getInstance().stopPlaying();
            if (jsonObject.isNull(getResources().getString(R.string.JSONEntryPlayStatus))
                    || jsonObject.getBoolean(getResources().getString(R.string.JSONEntryPlayStatus))) {
                jsonObject.put(getResources().getString(R.string.JSONEntryPlayStatus), ILBClickInfoManager.getInstance().isPlaying());
                ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(ControlPanelActivity.this), jsonObject.toString());
            }
        }
    }

    /**
     * Sends one asynchronous request for usage stats over a date range. The form carries the user
     * id from the status file, the dates and the type, and GetUsageStatusCallback handles the
     * reply.
     */
    private void getUserStatsInfo(String beginDate, String endDate, String type) {
        Map<String, Map<String, String>> formMap = new HashMap<>();
        Map<String, String> usageStatsForm = new HashMap<>();
        try {
            JSONObject jsonObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ControlPanelActivity.this)));
            usageStatsForm.put(ILBContextUtil.getInstance().getString(R.string.FormEntryUID), jsonObj.get(ILBContextUtil.getInstance().getString(R.string.FormEntryUID)).toString());
        } catch (JSONException e) {
            mLogger.error("getUserStatsInfo parse uid occur JSONException", e);
        }
        usageStatsForm.put(getResources().getString(R.string.FormEntryStartDate), beginDate);
        usageStatsForm.put(getResources().getString(R.string.FormEntryEndDate), endDate);
        usageStatsForm.put(getResources().getString(R.string.FormEntryType), type);
        formMap.put(getResources().getString(R.string.FormNameUsageStatsForm), usageStatsForm);

        // The boolean argument is passed the same way for the click info posts in onPause and
        // onStop.
        ILBHttpParam httpParam = new ILBHttpParam(this, getResources().getString(R.string.URLGetUserStats), true, formMap);
        ILBAsyncTask asyncTask = new ILBAsyncTask(this);
        asyncTask.setCallbackListener(new GetUsageStatusCallback());
        asyncTask.execute(httpParam);
    }

    /**
     * Shows or hides the list, the button row and both scan buttons together; reScan hides them
     * while scanning and the IDLE state shows them.
     */
    private void setDialogVisibility(int visibility) {

        //noinspection deprecation
        ListView listView = mDevicesDialog.findViewById(R.id.dialogListView);
        LinearLayout llayout = mDevicesDialog.findViewById(R.id.dialogButtonLine);
        //noinspection deprecation
        Button stopScanBtn = mDevicesDialog.findViewById(R.id.btnStopScan);
        //noinspection deprecation
        Button reScanBtn = mDevicesDialog.findViewById(R.id.btnReScan);
        llayout.setVisibility(visibility);
        listView.setVisibility(visibility);
        stopScanBtn.setVisibility(visibility);
        reScanBtn.setVisibility(visibility);
    }

    private void showLowBatteryDialog() {
        mLowBatteryDialog.show();
    }

    /**
     * Public with a View argument so it fits the click-handler signature. It asks the service for
     * a new scan and then clears the old list and key map so stale positions cannot reach
     * connectDevice. The RemoteException goes to the caller.
     */
    public void reScan(@SuppressWarnings("unused") View v) throws RemoteException {
        mLogger.info("click re scan button");
        mServiceClient.startScan();
        setDialogVisibility(View.GONE);
        mDevicesDialog.setTitle(getResources().getString(R.string.title_progress_dialog_scanning));
        mDevAdapter.clear();
        mDevBufferMap.clear();
        setDialogFontSize(mDevicesDialog, 18);
    }

    /**
     * Leaves the scan without connecting: the title is reset and the list and key map are cleared.
     * The scan buttons are hidden and the dialog is dismissed, then the play button is enabled as
     * gotBattery would do after a connection.
     */
    public void stopScan(@SuppressWarnings("unused") View v) {
        mDevicesDialog.setTitle(R.string.title_progress_dialog_scanning);
        setDialogFontSize(mDevicesDialog, 18);
        mDevAdapter.clear();
        mDevBufferMap.clear();
        //noinspection deprecation
        Button stopScanBtn = mDevicesDialog.findViewById(R.id.btnStopScan);
        //noinspection deprecation
        Button reScanBtn = mDevicesDialog.findViewById(R.id.btnReScan);
        stopScanBtn.setVisibility(View.GONE);
        reScanBtn.setVisibility(View.GONE);
        mDevAdapter.notifyDataSetChanged();
        mDevicesDialog.dismiss();
        //set play button clickable
        findViewById(R.id.playButton).setClickable(true);
    }

    public State getState() {
        return mState;
    }

    /**
     * Setup order matters here. The play button listener is registered before initViewFlow, and
     * the play status reset follows. The menu buttons and dialogs come next, and the service is
     * bound last, after setCallback, so callbacks arriving once it is bound find the dialogs and
     * the adapter ready.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_control_panel);

        ILBActivityManager.getInstance().addActivity(ControlPanelActivity.this);

        //Screen remains open
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!ILBLoggerUtil.isInitialized()) {
            ILBLoggerUtil.init();
        }

        // The location client is made here, started in onStart and stopped in onStop.
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(this);

        initLocation();

        // Clears the privacy code flag and sets the mode id to -1, so the first real mode switch
        // always restarts the play_mode event.
        ILBParamStatus.getInstance().setFlagPrivacyCode(false);
        // Only the getter is called here, for whatever setup it does on first use; the result is
        // discarded.
        ILBParamStatus.getInstance().getProPlayInfo();
        ILBParamStatus.getInstance().setProMid(-1);

        registerHomeKeyReceiver(this);

        mLogger = Logger.getLogger(ControlPanelActivity.class);

        mDevBufferMap = new HashMap<>();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // init play btn
        initPlayButton();

        //initialize other panels
        initViewFlow();

        try {
            resetPlayingStatus();
        } catch (JSONException e) {
            mLogger.error("resetPlayingStatus occur JSONException", e);
        } catch (IOException e) {
            mLogger.error("resetPlayingStatus occur IOException", e);
        }


        // init mode select btn
        Button modeSelect = findViewById(R.id.selectMode);
        initMenuButton(modeSelect, R.drawable.bg_mode_select, clickModeSelectButtonHandler);

        // init me btn
        Button me = findViewById(R.id.me);
        initMenuButton(me, R.drawable.bg_me, clickMeButtonHandler);

        // init statistics btn
        Button statistics = findViewById(R.id.statistics);
        initMenuButton(statistics, R.drawable.bg_stat, clickStatisticsButtonHandler);


        // init more btn
        initShowMoreButton();

        initDevicesListDialog();

        initLowBatteryDialog();

        Intent gattServiceIntent = new Intent(this, ILBBleService.class);
        mServiceClient = ILBBleServiceClient.getInstance();
        mServiceClient.setCallback(this);
        // The callback is set before binding so state events from the new connection reach this
        // activity.
        bindService(gattServiceIntent, mServiceClient.getServiceConnection(false), BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        if (UserStatsManager.getInstance().needUpdate()) {
            String startDate = ILBUtils.getNDaysDateBefore(ILBConst.ILB_USAGE_DATA_N_DAY);
            String endDate = ILBUtils.getNDaysDateAfter(0);
            mLogger.info("get user statsInfo between[" + startDate + "," + endDate + "]");
            getUserStatsInfo(startDate, endDate, "PA");
        } else {
            mLogger.info("no need update user stats info");
        }

        super.onStart();

        mLocationClient.start();

        // Set again because another activity may have taken the singleton client's callback while
        // this one was stopped.
        mServiceClient.setCallback(this);

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("BLUE_TOOTH");
        // Receivers created here are unregistered in onStop, keeping each register paired with an
        // unregister on every start/stop cycle.
        mPrivacyCodeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A "BLUE_TOOTH" broadcast received while this activity is started starts the
                // Bluetooth check.
                if (action.equals("BLUE_TOOTH")) {
                    openBlueTooth();
                }
            }
        };
        registerReceiver(mPrivacyCodeReceiver, myIntentFilter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResources().getString(R.string.ActionLogout));
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A logout broadcast closes this screen.
                ControlPanelActivity.this.finish();
            }
        };
        registerReceiver(mReceiver, intentFilter);

        // The privacy code check runs only when the status file exists and the flag in
        // ILBParamStatus is set; every other path goes straight to the Bluetooth check.
        if (ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(ControlPanelActivity.this))
                && ILBParamStatus.getInstance().getFlagPrivacyCode()) {
            try {
                JSONObject jsonObject = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ControlPanelActivity.this)));
                // The code screen opens only when the check flag and a stored code are both
                // present and the check flag is true. NO_HISTORY keeps it off the back stack, and
                // the extra names this class as the screen to go back to.
                if (!jsonObject.isNull(getResources().getString(R.string.JSONEntryCheckPrivacyCode)) && !jsonObject.isNull(getResources().getString(R.string.JSONEntryPrivacyCode))
                        && jsonObject.getBoolean(getResources().getString(R.string.JSONEntryCheckPrivacyCode))) {
                    Intent intent = new Intent(this, PrivacyCodeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.putExtra(getResources().getString(R.string.ExtraBackActivityName), "com.zenrilix.ileberryapk.activities.ControlPanelActivity");
                    startActivity(intent);
                } else {
                    openBlueTooth();
                }
            } catch (JSONException e) {
                mLogger.error("onResume occur JSONException", e);
            }
        } else {
            openBlueTooth();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        StatService.onResume(this);

        // Restores the remembered state in the shared client, since another screen may have
        // changed it.
        mServiceClient.setState(mState);
        ViewFlow viewFlow = findViewById(R.id.viewFlow);
        if (viewFlow.getAdapter() != null) {
            // Moves the flow to the mode ModeManager holds, which may have been changed on the
            // mode selection screen, and refreshes the images.
            viewFlow.setSelection(ModeManager.getInstance().getCurrentModeIdx());
            ModeImageAdapter adapter = (ModeImageAdapter) viewFlow.getAdapter();
            adapter.notifyDataSetChanged();
        }

        // Asks the play button layout listener to recompute its geometry on the next layout pass.
        mNeedReCalc = true;

        mServiceClient.setCallback(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        StatService.onPause(this);

        // Click info is posted here only when not playing; the playing case is handled in onStop
        // with a form that leaves out the last click. A form build error skips the post.
        if (ILBClickInfoManager.getInstance().needPostUserClickInfo() && !ILBClickInfoManager.getInstance().isPlaying()) {
            try {
                mClickInfoForm = ILBUtils.buildClickInfoForm();
            } catch (JSONException e) {
                mLogger.error("while build click info occur JSONException", e);
                return;
            }

            ILBHttpParam httpParam = new ILBHttpParam(this, getResources().getString(R.string.URLWriteInfo), true, mClickInfoForm);
            ILBAsyncTask asyncTask = new ILBAsyncTask(this);
            asyncTask.setCallbackListener(new LoginAndPostClickInfoCallback(mClickInfoForm));
            asyncTask.execute(httpParam);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Undoes the two receivers and the location updates started in onStart.
        unregisterReceiver(mReceiver);

        mLocationClient.stop();

        unregisterReceiver(mPrivacyCodeReceiver);

        // While still playing, the post leaves out the last click entry, which is presumably still
        // open.
        if (ILBClickInfoManager.getInstance().needPostUserClickInfo() && ILBClickInfoManager.getInstance().isPlaying()) {
            try {
                mClickInfoForm = ILBUtils.buildClickInfoFormWithoutLastClickInfo();
            } catch (JSONException e) {
                mLogger.error("while build click info occur JSONException", e);
                return;
            }
            ILBHttpParam httpParam = new ILBHttpParam(this, getResources().getString(R.string.URLWriteInfo), true, mClickInfoForm);
            ILBAsyncTask asyncTask = new ILBAsyncTask(this);
            asyncTask.setCallbackListener(new LoginAndPostClickInfoCallback(mClickInfoForm));
            asyncTask.execute(httpParam);
        }
        mLogger.info("onStop current state=" + mState);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the service and, through finally, always unbinds even when
        // unregistering fails, then removes the home key receiver registered in onCreate.
        try {
            mServiceClient.unregister();
        } catch (RemoteException e) {
            mLogger.error("Error unregistering with ILBBleService", e);
        } finally {
            unbindService(mServiceClient.getServiceConnection(false));
        }
        unregisterHomeKeyReceiver(this);
        super.onDestroy();
    }

    //exit
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event opens the exit dialog, so a held key does not stack
        // dialogs. Returning true stops the default back handling from finishing the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            new AlertDialog.Builder(ControlPanelActivity.this).setTitle(getResources().getString(R.string.dialogOK)).setMessage(getResources().getString(R.string.dialogControlExit))
                    .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Goes to the home screen first, then System.exit ends the whole
                            // process, service binding included.
                            Intent home = new Intent(Intent.ACTION_MAIN);
                            home.addCategory(Intent.CATEGORY_HOME);
                            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(home);

                            System.exit(0);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // cancel button
                            dialog.cancel();
                        }
                    }).show();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.info("onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode) {
            // The request code used for both Bluetooth enable requests in this class.
            case ILBConst.ILB_REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    mLogger.info("enable bluetooth successful");
                    try {
                        mServiceClient.startScan();
                    } catch (RemoteException e) {
                        mLogger.error("Lost connection to service", e);
                        unbindService(mServiceClient.getServiceConnection(false));
                    }
                } else {
                    mLogger.error("Enable bluetooth failed");
                }
                break;
            default:
                break;
        }
        mServiceClient.setEnablingBT(false);
    }

    /**
     * True once the layout pass has found no modes to show.
     */
    public boolean isNotShowModePics() {
        return mNotShowModePic;
    }

    /**
     * Skips the status check while an enable request is in progress, so onStart and the broadcast
     * do not send a second enable prompt.
     */
    private void openBlueTooth() {
        if (!mServiceClient.getEnablingBT()) {
            mServiceClient.checkBTStatus();
        }
    }

    /**
     * Listens for system dialog close and screen off broadcasts with a new HomeWatcherReceiver,
     * kept in the static field so it can be unregistered later.
     */
    private static void registerHomeKeyReceiver(Context context) {
        mHomeKeyReceiver = new HomeWatcherReceiver();
        IntentFilter homeFilter = new IntentFilter();
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(mHomeKeyReceiver, homeFilter);
    }

    private static void unregisterHomeKeyReceiver(Context context) {
        if (mHomeKeyReceiver != null)
            context.unregisterReceiver(mHomeKeyReceiver);
    }

    /**
     * Together with the options below, asks for a fix every 60 000 ms while the client runs
     * between onStart and onStop.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setScanSpan(1000 * 60);// 可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        mLocationClient.setLocOption(option);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        String lng_str = location.getLongitude() + "";
        String lat_str = location.getLatitude() + "";
        String lng_lat_str = lng_str + "," + lat_str;
        ILBParamStatus.getInstance().setPosition(lng_lat_str);
        mLogger.info("position is " + lng_lat_str);
    }
}
