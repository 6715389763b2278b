/*
 * Client side of a Messenger link to ILBBleService. The bind caller takes the ServiceConnection
 * from getServiceConnection. onServiceConnected wraps the binder in a Messenger, registers this
 * client's local Messenger, and sends one Bluetooth-status query unless mEnablingBT is already
 * set. The command methods post ILBConst codes with replyTo set to the local Messenger so the
 * service can answer. IncomingHandler decodes those answers and calls the registered
 * ILBBleServiceClientCallback. The service messenger stays null until onServiceConnected runs, so
 * the send methods expect a bound service.
 */
package com.zenrilix.ileberryapk.controller;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenrilix.ileberryapk.ble.ILBBleService;
import com.zenrilix.ileberryapk.config.ILBConst;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ILBBleServiceClient {

    /**
     * Created lazily in getInstance and shared by every caller.
     */
    private static ILBBleServiceClient mInstance;

    // Maintained state received from ILBBleService
    private ILBBleService.State mState = ILBBleService.State.UNKNOWN;

    /**
     * setCallback must be called before the service replies, because the handler calls this field
     * directly.
     */
    private ILBBleServiceClientCallback mCallback;

    private Logger mLogger;

    /**
     * Set to true once a BT_ENABLED query has been sent, which stops onServiceConnected from
     * sending another one. getServiceConnection and setEnablingBT set it, and startScan clears it.
     */
    private boolean mEnablingBT;

    private Messenger mLocalMessenger;             // Messenger for communicating with this client.
    private Messenger mBleServiceMessenger;        // Messenger for communicating with the service
    private ServiceConnection mBleServiceConnection;

    /**
     * Builds the local Messenger around a handler bound to this client, then builds the
     * ServiceConnection once. getServiceConnection returns that same object every time.
     */
    private ILBBleServiceClient() {
        mLogger = Logger.getLogger(ILBBleServiceClient.class);
        mLocalMessenger = new Messenger(new IncomingHandler(this));

        initServiceConnection();
    }

    public static ILBBleServiceClient getInstance() {
        if (null == mInstance) {
            mInstance = new ILBBleServiceClient();
        }

        return mInstance;
    }

    public void setCallback(ILBBleServiceClientCallback callback) {
        mCallback = callback;
    }

    /**
     * Sets the flag before the bind. Passing true suppresses the status query in
     * onServiceConnected.
     */
    public ServiceConnection getServiceConnection(boolean enablingBT) {

        mEnablingBT = enablingBT;

        return mBleServiceConnection;
    }

    public void setEnablingBT(boolean value) {
        mEnablingBT = value;
    }

    public boolean getEnablingBT() {
        return mEnablingBT;
    }

    /**
     * Sends a BT_ENABLED query only when connected. If sending fails, the service messenger is
     * dropped to null, and later calls of this method then only log.
     */
    public void checkBTStatus() {
        if (mBleServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_BT_ENABLED);
                if (msg != null) {
                    msg.replyTo = mLocalMessenger;
                    mBleServiceMessenger.send(msg);
                    mEnablingBT = true;
                } else {
                    mBleServiceMessenger = null;
                }
            } catch (Exception e) {
                mLogger.error("Error connecting to ILBBleService", e);
                mBleServiceMessenger = null;
            }
        }else {
            mLogger.info("not send check bt enable msg because " + mEnablingBT + " " + mBleServiceMessenger);
        }
    }

    /**
     * The command string travels in msg.obj. The service's answer comes back as
     * ILB_SERV_MSG_RESPONSE.
     */
    public void sendBleReq(String cmd) throws RemoteException {
        mLogger.info("send ble req cmd=" + cmd);

        Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_REQ_CMD);
        if (msg != null) {
            msg.replyTo = mLocalMessenger;
            msg.obj     = cmd;
            mBleServiceMessenger.send(msg);
        }
    }

    /**
     * Clearing the flag after the scan request lets the next onServiceConnected send a status
     * query again.
     */
    public void startScan() throws RemoteException {
        mLogger.info("start scan bluetooth le devices");

        Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_START_SCAN);
        if (msg != null) {
            msg.replyTo = mLocalMessenger;
            mBleServiceMessenger.send(msg);
        }

        mEnablingBT = false;
    }

    /**
     * The only writer of mState. STATE_CHANGED replies go to the callback and leave this field
     * unchanged.
     */
    public void setState(ILBBleService.State state) {
        mState = state;
    }

    public ILBBleService.State getState() {
        return mState;
    }

    /**
     * The device address travels in msg.obj.
     */
    public void connectDevice(String address) throws RemoteException {
        mLogger.info("start connect ble device " + address);

        Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_DEVICE_CONNECT);
        if (msg != null) {
            msg.replyTo = mLocalMessenger;
            msg.obj     = address;
            mBleServiceMessenger.send(msg);
        }
    }

    public void disconnectBle(String address) throws RemoteException {
        mLogger.info("send close ble msg");

        Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_DISCONNECTING);
        if (msg != null) {
            msg.replyTo = mLocalMessenger;
            msg.obj     = address;
            mBleServiceMessenger.send(msg);
        }
    }

    /**
     * Sends nothing when not connected, and leaves mBleServiceMessenger as it is afterwards.
     */
    public void unregister() throws RemoteException
    {
        if (mBleServiceMessenger != null) {
            Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_UNREGISTER);
            if (msg != null) {
                msg.replyTo = mLocalMessenger;
                mBleServiceMessenger.send(msg);
            }
        }
    }

    /*
     * Inner class to create a Text message handler which retrieves message
     * objects without blocking the message queue
     */
    private static class IncomingHandler extends Handler
    {
        /**
         * Held weakly so that queued messages do not keep the client alive.
         */
        private final WeakReference<ILBBleServiceClient> mClient;          // WeakReference to the client

        /**
         * Constructor
         * @param client the client receiving the service messages
         */
        public IncomingHandler(ILBBleServiceClient client)
        {
            mClient = new WeakReference<ILBBleServiceClient>(client);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ILBBleServiceClient client = mClient.get();

            if (mClient != null)
            {
                switch (msg.what)
                {
                    case ILBConst.ILB_SERV_MSG_DEVICE_FOUND:

                        // Each list entry is split on ";" and stored with the second field as key
                        // and the first as value. For example, "x;y" becomes y→x, and a later
                        // entry with the same second field overwrites the earlier one.
                        client.mLogger.info("client receive ILB_SERV_MSG_DEVICE_FOUND msg from " + msg.replyTo.toString());

                        Bundle bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("com.zenrilix.bluetooth.le.KEY_DEVICE_INFO")) {
                            Map<String, String> devMap = new HashMap<String, String>();
                            ArrayList<String> responseList = bundle.getStringArrayList("com.zenrilix.bluetooth.le.KEY_DEVICE_INFO");

                            for (String value : responseList) {
                                String[] entries = value.split(";");

                                client.mLogger.info("found devices " + entries[0] + " " + entries[1]);

                                devMap.put(entries[1], entries[0]);
                            }

                            client.mCallback.foundDevices(devMap);
                        }
                        break;

                    case ILBConst.ILB_SERV_MSG_STATE_CHANGED:

                        client.mLogger.info("client receive ILB_SERV_MSG_STATE_CHANGED msg from " + msg.replyTo.toString());

                        // arg1 is used as an ordinal into ILBBleService.State.values(). For
                        // example, 0 selects the first declared constant.
                        client.mCallback.stateChanged(ILBBleService.State.values()[msg.arg1]);
                        break;

                    case ILBConst.ILB_SERV_MSG_BT_ENABLE_STATUS:

                        client.mLogger.info("client receive ILB_SERV_MSG_BT_ENABLE_STATUS msg " + msg.toString());

                        Bundle btStatus = msg.getData();
                        // The status is forwarded only when the bundle carries the status key.
                        if (btStatus != null && btStatus.containsKey("com.zenrilix.bluetooth.le.KEY_BT_ENABLE_STATUS")) {
                            client.mLogger.info("client receive bluetooth status response received " + btStatus.getBoolean("com.zenrilix.bluetooth.le.KEY_BT_ENABLE_STATUS"));
                            client.mCallback.gotBTStatus(btStatus.getBoolean("com.zenrilix.bluetooth.le.KEY_BT_ENABLE_STATUS"));
                        }

                        break;

                    case ILBConst.ILB_SERV_MSG_RESPONSE:

                        Bundle response = msg.getData();
                        if (response != null) {
                            // The battery key is checked first, so a bundle holding both keys
                            // reports only the battery level.
                            if (response.containsKey("com.zenrilix.bluetooth.le.ACTION_BATTERY_DATA_AVAILABLE")) {
                                int battery = response.getInt("com.zenrilix.bluetooth.le.ACTION_BATTERY_DATA_AVAILABLE");
                                client.mCallback.gotBattery(battery);

                            } else if (response.containsKey("com.zenrilix.bluetooth.le.ACTION_UPDATE_MODE_RESPONSE")) {
                                client.mCallback.gotResponseRetCode(response.getInt("com.zenrilix.bluetooth.le.ACTION_UPDATE_MODE_RESPONSE"));
                            }
                        }

                        break;

                    default:
                        break;
                }
            }

            // Runs for every message, handled or not.
            super.handleMessage(msg);
        }
    }

    private void initServiceConnection() {
        mBleServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mLogger.info("bind ILBBleService callback onServiceConnected");

                // Wraps the binder so that messages can be posted to the service.
                mBleServiceMessenger = new Messenger(service);
                try
                {
                    // Register with the service
                    Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_REGISTER);
                    if (msg != null) {
                        msg.replyTo = mLocalMessenger;
                        mBleServiceMessenger.send(msg);
                    } else {
                        mBleServiceMessenger = null;
                    }
                } catch (Exception e) {
                    mLogger.error("Error connecting to ILBBleService", e);
                    mBleServiceMessenger = null;
                }

                // Skipped when the caller passed true to getServiceConnection, or when a query has
                // already been sent.
                if (!mEnablingBT) {
                    mLogger.info("send check bt enable msg to ble service in onServiceConnected");

                    try {
                        Message msg = Message.obtain(null, ILBConst.ILB_SERV_MSG_BT_ENABLED);
                        if (msg != null) {
                            msg.replyTo = mLocalMessenger;
                            mBleServiceMessenger.send(msg);
                            mEnablingBT = true;
                        } else {
                            mBleServiceMessenger = null;
                        }
                    } catch (Exception e) {
                        mLogger.error("Error connecting to ILBBleService", e);
                        mBleServiceMessenger = null;
                    }
                }
            }

            // Left empty, so mBleServiceMessenger keeps its last value after a disconnect.
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
    }
}
