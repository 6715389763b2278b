/*
 * Runs a bound Android service that scans for Bluetooth LE devices, connects to one of them over
 * GATT, writes hex commands to it and passes its replies back to the app. Clients talk to it only
 * through Messenger messages, which IncomingHandler turns into calls to startScan, connect,
 * processCmd and disconnect. Results, state changes and device lists travel the other way, and
 * every registered client gets each one. The steps must run in order: register, scan, connect to
 * an address found by that scan, then wait for CONNECTED before sending commands. Until services
 * are found, commands have nowhere to go and are dropped.
 */
package com.zenrilix.ileberryapk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBBTCommand;
import com.zenrilix.ileberryapk.config.ILBConst;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ILBBleService extends Service implements BluetoothAdapter.LeScanCallback {
    /**
     * Clients receive the state as its ordinal in arg1 of ILB_SERV_MSG_STATE_CHANGED, so
     * reordering or inserting constants changes the numbers they see.
     */
    public enum State {
        UNKNOWN, IDLE, SCANNING, BLUETOOTH_OFF, CONNECTING, CONNECTED, DISCONNECTING
    }

    public Logger mLogger = Logger.getLogger(ILBBleService.class);

    /**
     * Bundle key for the boolean adapter-enabled flag sent in reply to ILB_SERV_MSG_BT_ENABLED.
     */
    public static final String KEY_BT_ENABLE_STATUS = "com.zenrilix.bluetooth.le.KEY_BT_ENABLE_STATUS";
    /**
     * Bundle key for the list of "name;address" strings sent with each ILB_SERV_MSG_DEVICE_FOUND.
     */
    public static final String KEY_DEVICE_INFO= "com.zenrilix.bluetooth.le.KEY_DEVICE_INFO";
    /**
     * Used as an int key inside the response Bundle, not as an Intent action.
     */
    public static final String ACTION_BATTERY_DATA_AVAILABLE = "com.zenrilix.bluetooth.le.ACTION_BATTERY_DATA_AVAILABLE";
    public static final String ACTION_UPDATE_MODE_RESPONSE = "com.zenrilix.bluetooth.le.ACTION_UPDATE_MODE_RESPONSE";

    //BLE scan 5s
    private static final long SCAN_PERIOD = 5000;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mGattService;

    private BluetoothGattCharacteristic mCommandCharacteristic;
    private BluetoothGattCharacteristic mNotificationCharacteristic;

    /**
     * These UUIDs are read from string resources when the class loads, so ILBContextUtil must
     * already return a context by then.
     */
    private static  final UUID UUID_ELLISS_SERVICE
            = UUID.fromString(ILBContextUtil.getInstance().getResources().getString(R.string.UUIDService));

    private static final UUID UUID_ELLISS_CMD_CHARACTERISTIC =
            UUID.fromString(ILBContextUtil.getInstance().getResources().getString(R.string.UUIDWriteCharacter));
    private static final UUID UUID_ELLISS_NOTIFICATION_CHARACTERISTIC =
            UUID.fromString(ILBContextUtil.getInstance().getResources().getString(R.string.UUIDNotificationCharacter));

    /**
     * setState broadcasts only on a change, so starting from UNKNOWN makes the first real state
     * reach clients.
     */
    private State mState = State.UNKNOWN;

    private IncomingHandler mHandler;

    /**
     * Synchronized because scan and GATT callbacks broadcast to clients while the handler thread
     * adds and removes them.
     */
    private final List<Messenger> mClients = Collections.synchronizedList(new LinkedList<Messenger>());
    private Messenger mMessenger;

    /**
     * Keyed by MAC address and cleared at the start of each scan. connect looks devices up here,
     * so it only works for an address seen since the last startScan.
     */
    private Map<String, BluetoothDevice> mBleDevMap;
    /**
     * Each timer first holds a start timestamp and is later overwritten with the elapsed time. For
     * example, a connect message at 1000 ms and a connected callback at 1800 ms leave 800 in
     * mConnectionTime.
     */
    private long mConnectionTime;
    private long mSendCmdTime;
    private long mReceiveResponseTime;

    /**
     * The Bluetooth manager and adapter come from the application context held by ILBContextUtil,
     * because they are set up before the service's own context is usable.
     */
    public ILBBleService() {
        mHandler = new IncomingHandler(this);
        mMessenger = new Messenger(mHandler);
        mBleDevMap = new HashMap<String, BluetoothDevice>();

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) ILBContextUtil.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                mLogger.error("ILBBleService unable to initialize BluetoothManager");
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            mLogger.error("ILBBleService unable to initialize BluetoothAdapter");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Static and holding the service weakly, so messages still queued do not keep a destroyed
     * service alive.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<ILBBleService> mService;

        public IncomingHandler(ILBBleService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the service has already been collected, the message is dropped.
            ILBBleService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                    case ILBConst.ILB_SERV_MSG_REGISTER:
                        service.mClients.add(msg.replyTo);
                        break;
                    case ILBConst.ILB_SERV_MSG_UNREGISTER:
                        service.mClients.remove(msg.replyTo);
                        break;
                    case ILBConst.ILB_SERV_MSG_START_SCAN:
                        service.startScan();
                        break;
                    case ILBConst.ILB_SERV_MSG_DEVICE_CONNECT:
                        // The start time is taken here, and the connected callback turns it into
                        // the connection duration.
                        service.mConnectionTime = System.currentTimeMillis();
                        service.connect((String) msg.obj);
                        break;
                    case ILBConst.ILB_SERV_MSG_BT_ENABLED:
                        service.replyClientEnabled();
                        break;
                    case ILBConst.ILB_SERV_MSG_REQ_CMD:
                        service.mSendCmdTime = System.currentTimeMillis();
                        service.processCmd((String) msg.obj);
                        break;
                    case ILBConst.ILB_SERV_MSG_DISCONNECTING:
                        service.disconnect((String) msg.obj);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device != null && !mBleDevMap.containsValue(device)
                && device.getName() !=null) {
            mLogger.info("found device name="+device.getName()+" address="+ device.getAddress());
            if(device.getName().startsWith(ILBContextUtil.getInstance().getResources().getString(R.string.devNamePrefix))){
                mBleDevMap.put(device.getAddress(), device);
                Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_DEVICE_FOUND);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    Bundle bundle = new Bundle();
                    ArrayList<String> deviceInfoList = new ArrayList<>();
                    // Every message carries the full list gathered so far, not just the new
                    // device, so a client can replace its list each time.
                    for(String devMacAddress : mBleDevMap.keySet()){
                        deviceInfoList.add(mBleDevMap.get(devMacAddress).getName() + ";" +devMacAddress);
                    }
                    bundle.putStringArrayList(KEY_DEVICE_INFO, deviceInfoList);
                    msg.setData(bundle);
                    sendMessage(msg);
                }
            }
        }
    }

    private void replyClientEnabled() {
        // Reads the adapter's current enabled flag at the time of the request.
        Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_BT_ENABLE_STATUS);
        if (msg != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(KEY_BT_ENABLE_STATUS, mBluetoothAdapter.isEnabled());
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    private void sendMessage(Message msg) {
        // Walks backwards so that removing a dead client does not shift the entries still to be
        // visited. Each client gets its own copy, since a Message can be queued only once, and
        // the list is held so that the handler thread cannot change it meanwhile.
        synchronized (mClients) {
            // On this path a client that cannot be reached is dropped permanently, and it must
            // register again to receive messages.
            for (int i = mClients.size() - 1; i >= 0; i--) {
                Messenger messenger = mClients.get(i);
                if (!sendMessage(messenger, Message.obtain(msg))) {
                    mClients.remove(messenger);
                }
            }
        }
    }

    /**
     * Returns false only on RemoteException, which the broadcast loop takes as the sign of a dead
     * client.
     */
    private boolean sendMessage(Messenger messenger, Message msg) {
        boolean success = true;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            mLogger.error("Lost connection to client", e);
            success = false;
        }
        return success;
    }

    /**
     * Releases the GATT object and clears the command characteristic, so processCmd drops commands
     * until services are found again. mState is left as it is, and callers set the state
     * themselves.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mCommandCharacteristic = null;
    }

    /**
     * autoConnect is false, so Android makes one direct connection attempt rather than waiting for
     * the device in the background.
     */
    private void connect(String macAddress){
        mLogger.info("start connect "+macAddress);
        BluetoothDevice device = mBleDevMap.get(macAddress);
        if (device !=null){
            mLogger.info("ILBBleService start connect BluetoothDevice "+macAddress);
            // Any previous GATT is closed first, so the service holds at most one connection.
            close();
            mBluetoothGatt = device.connectGatt(this, false, mBluetoothGattCallback);
            setState(State.CONNECTING);
        } else {
            mLogger.warn("not found device with "+macAddress);
        }
    }

    /**
     * The address is not used, and whatever GATT is open is disconnected. IDLE is reported at
     * once, so when the later STATE_DISCONNECTED callback sets IDLE again, setState sends nothing.
     */
    private void disconnect(String macAddress){
        mLogger.info("disconnect "+macAddress);
        //这里先假定只有一个连接
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        setState(State.IDLE);
    }


    //writeCharacteristic
    private void processCmd(String cmd){
        mLogger.info("ble service process cmd=" + cmd);
        // cmd is hex text that is converted to bytes before the write. Before the services of a
        // connection are found there is nothing to write to, and the command is dropped.
        if (mCommandCharacteristic == null) {
            return;
        }
        // HexString2Bytes turns the hex text into bytes to write. The device's reply arrives later
        // through onCharacteristicChanged.
        mCommandCharacteristic.setValue(ILBBTCommand.HexString2Bytes(cmd));
        doWrite(mCommandCharacteristic);
    }

    /**
     * Android calls these methods on a Binder thread, not on the handler thread, which is why
     * mClients is synchronized.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState){
                case BluetoothProfile.STATE_CONNECTED:
                    // Replaces the start time that the connect message recorded with the elapsed
                    // milliseconds.
                    mConnectionTime = System.currentTimeMillis() - mConnectionTime;
                    mLogger.info("connect devices OK tm="+mConnectionTime);

                    // Service discovery continues in onServicesDiscovered. Other connection states
                    // than these two are not acted on here.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // close runs before IDLE is reported, so a client that reacts to IDLE by
                    // connecting again finds no old GATT in place.
                    close();
                    setState(State.IDLE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (initService(gatt)) {
                    setState(State.CONNECTED);
                } else {
                    setState(State.DISCONNECTING);
                }
            } else {
                gatt.disconnect();
                setState(State.IDLE);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mLogger.error("write characteristic uuid="
                        + characteristic.getUuid().toString() + " failed status="+ status);
            }
        }

        // A 5-byte frame holds the flag in byte 0 and the type in byte 2, which must be 0x52,
        // followed by a command code and a result byte. Byte 1 is not read. A 4-byte frame with
        // the same flag and type is only logged, and frames of any other length are ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] response = characteristic.getValue();
            if(response.length == 5){
                mLogger.info("get response from uuid="
                        +characteristic.getUuid().toString()
                        +" response length=" + response.length);

                // %02X gives two uppercase hex digits, so the resource string must be uppercase
                // for a match.
                String flag = String.format("%02X", response[0]);
                // Bytes are printed as hex and parsed back as hex, so each value is the unsigned
                // byte: a type byte of 0x52 gives 0x52, and a command byte of 0x41 matches case
                // 0x41 in sendResponse.
                int type = Integer.parseInt(String.format("%02X", response[2]), 16);
                int cmdCode = Integer.parseInt(String.format("%02X", response[3]), 16);
                if(flag.equals(ILBContextUtil.getInstance().getResources().getString(R.string.bleResponseFlag)) && type == 0x52){
                    sendResponse(cmdCode, response[4]);
                } else {
                    mLogger.error("response flag mismatch flag="+flag);
                }

                // mReceiveResponseTime was set to the time of the last write in doWrite, so this
                // is the delay between that write and this notification.
                mReceiveResponseTime = System.currentTimeMillis() - mReceiveResponseTime;
                mLogger.info("receive device response cost tm="+mReceiveResponseTime);
            } else if(response.length == 4) {
                String flag = String.format("%02X", response[0]);
                int type = Integer.parseInt(String.format("%02X", response[2]), 16);
                if(flag.equals(ILBContextUtil.getInstance().getResources().getString(R.string.bleResponseFlag)) && type == 0x52){
                    mLogger.info("recieve stop command response");
                }
            }
        }
    };

    /**
     * Returns true only when the service exists, local notification was turned on for the
     * notification characteristic, and the command characteristic exists. The fields it sets stay
     * in place when it fails partway.
     */
    private boolean initService(BluetoothGatt gatt) {
        boolean result = false;
        mGattService = gatt.getService(UUID_ELLISS_SERVICE);
        if (mGattService != null) {
            mNotificationCharacteristic = mGattService.getCharacteristic(UUID_ELLISS_NOTIFICATION_CHARACTERISTIC);
            if (gatt.setCharacteristicNotification(mNotificationCharacteristic, true)) {
                mLogger.info("ble characteristic notification enabled");

                mCommandCharacteristic = mGattService.getCharacteristic(UUID_ELLISS_CMD_CHARACTERISTIC);
                if (mCommandCharacteristic == null) {
                    mLogger.error("command characteristic of UUID=" + UUID_ELLISS_CMD_CHARACTERISTIC.toString() + " not found");
                } else {
                    result = true;
                }
            } else {
                mLogger.error("ble characteristic notification disable");
            }
        } else {
            mLogger.error("service of UUID="+UUID_ELLISS_SERVICE.toString()+" not found");
        }

        return result;
    }

    /**
     * Every call is logged, but clients hear only of real changes.
     */
    private void setState(State newState) {
        mLogger.info("ILBBleService setState " + newState.name());

        if (mState != newState) {
            mState = newState;
            Message msg = getStateMessage();
            if (msg != null) {
                mLogger.info("ILBBleService setState send message ILB_SERV_MSG_STATE_CHANGED");
                sendMessage(msg);
            }
        }
    }

    private Message getStateMessage() {
        Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_STATE_CHANGED);
        if (msg != null) {
            msg.replyTo = mMessenger;
            // Clients decode this ordinal against State, and replyTo lets them answer this
            // service.
            msg.arg1 = mState.ordinal();
        }
        return msg;
    }

    /**
     * SCANNING is reported before the adapter check, so with Bluetooth off clients see SCANNING
     * and then BLUETOOTH_OFF.
     */
    private void startScan() {
        mBleDevMap.clear();
        setState(State.SCANNING);

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // new Handler() binds to the looper of the calling thread, which is the thread
            // handling client messages, so the stop runnable runs there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The scan is stopped after SCAN_PERIOD, and IDLE is set only if the state is
                    // still SCANNING.
                    mBluetoothAdapter.stopLeScan(ILBBleService.this);
                    // The check keeps a connect started during the scan from being reported as
                    // IDLE when the timer fires.
                    if (mState == State.SCANNING) {
                        setState(State.IDLE);
                    }
                }
            }, SCAN_PERIOD);

            mBluetoothAdapter.startLeScan(this);
        } else {
            mLogger.error("bluetooth is disable");
            setState(State.BLUETOOTH_OFF);
        }
    }

    /**
     * The write result is not checked here. A failed write shows up only as a log entry from
     * onCharacteristicWrite.
     */
    private void doWrite(Object target) {
        if (target instanceof BluetoothGattCharacteristic) {
            mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) target);
        } else if (target instanceof BluetoothGattDescriptor) {
            mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) target);
        }

        // mSendCmdTime turns from the time the request arrived into the delay until the write
        // call, and the response timer starts now.
        mSendCmdTime = System.currentTimeMillis() - mSendCmdTime;
        mLogger.info("send cmd to device cost tm="+mSendCmdTime);
        mReceiveResponseTime = System.currentTimeMillis();
    }

    /**
     * resultValue is a signed byte, and putInt sign-extends it, so a device value of 0xFF reaches
     * clients as -1. Every client message from here uses ILB_SERV_MSG_RESPONSE, and the Bundle key
     * tells them which reply it is.
     */
    private void sendResponse(int cmdCode, byte resultValue) {
        Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_RESPONSE);
        // Code 0x42 is accepted but produces no message. Unknown codes are only logged.
        switch (cmdCode) {
            case 0x41:
                mLogger.info("send battery response value="+resultValue);
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ACTION_BATTERY_DATA_AVAILABLE, resultValue);
                    msg.setData(bundle);
                    sendMessage(msg);
                }
                break;
            case 0x42:
                break;
            case 0x43:
                mLogger.info("send update mode response value="+resultValue);
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(ACTION_UPDATE_MODE_RESPONSE, resultValue);
                    msg.setData(bundle);
                    sendMessage(msg);
                }
                break;
            default:
                mLogger.warn("unknown response cmdCode="+cmdCode);
                break;
        }

    }
}
