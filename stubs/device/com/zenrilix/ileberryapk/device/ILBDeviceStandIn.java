// Stands in for the Bluetooth LE device: answers a scan, accepts the GATT connection and replies to written commands.
package com.zenrilix.ileberryapk.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenrilix.ileberryapk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Builds a GATT service with a write characteristic and a notify characteristic from the app's
 * UUID strings, names a shadow device with the device name prefix plus "01", and intercepts its
 * GATT connection. On connection, accept registers the service, keeps the app's callback and wraps
 * it so each characteristic write is recorded as uppercase hex and may be answered: the battery
 * and stop commands and any 12-byte command get a notification frame starting with the response
 * flag. That frame, like the connection itself, is posted on the main looper.
 */
public class ILBDeviceStandIn {

    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mNotificationCharacteristic;
    private final List<String> mCommands = new ArrayList<>();
    private final byte mFlag;
    private int mBatteryLevel = 80;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;

    public ILBDeviceStandIn(Context context) {
        mContext = context;
        mFlag = (byte) Integer.parseInt(context.getString(R.string.bleResponseFlag), 16);

        mService = new BluetoothGattService(uuid(R.string.UUIDService), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mService.addCharacteristic(new BluetoothGattCharacteristic(uuid(R.string.UUIDWriteCharacter),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mNotificationCharacteristic = new BluetoothGattCharacteristic(uuid(R.string.UUIDNotificationCharacter),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mNotificationCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID_CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(mNotificationCharacteristic);

        mDevice = ShadowBluetoothDevice.newInstance(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setName(context.getString(R.string.devNamePrefix) + "01");
        shadowDevice.setGattConnectionInterceptor(this::accept);
    }

    public void setBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    /** Hex text of every command written to the device, oldest first. */
    public List<String> getCommands() {
        return mCommands;
    }

    /** Advertises to every running LE scan of the phone's adapter. */
    public void answerScan() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            callback.onLeScan(mDevice, -50, new byte[0]);
        }
    }

    /** Sends a notification frame to the connected phone, as the device would in reply. */
    public void notifyPhone(final byte[] frame) {
        mHandler.post(() -> {
            mNotificationCharacteristic.setValue(frame);
            mPhone.onCharacteristicChanged(mGatt, mNotificationCharacteristic);
        });
    }

    private UUID uuid(int resId) {
        return UUID.fromString(mContext.getString(resId));
    }

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.addDiscoverableService(mService);
        shadowGatt.allowCharacteristicNotification(mNotificationCharacteristic);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        mGatt = gatt;
        mPhone = app;
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                byte[] reply = reply(characteristic.getValue());
                if (reply != null) {
                    notifyPhone(reply);
                }
            }
        });
        mHandler.post(() -> shadowGatt.notifyConnection(ADDRESS));
    }

    private byte[] reply(byte[] command) {
        StringBuilder hex = new StringBuilder();
        for (byte b : command) {
            hex.append(String.format("%02X", b));
        }
        mCommands.add(hex.toString());
        if (hex.toString().equalsIgnoreCase(mContext.getString(R.string.BLECommandGetBattery))) {
            return new byte[] {mFlag, 0x00, 0x52, 0x41, (byte) mBatteryLevel};
        }
        if (hex.toString().equalsIgnoreCase(mContext.getString(R.string.BLECommandStop))) {
            return new byte[] {mFlag, 0x00, 0x52, 0x00};
        }
        if (command.length == 12) {
            // A strength (bytes 6 to 8) above 100 is refused.
            boolean ok = (command[6] & 0xFF) <= 100 && (command[7] & 0xFF) <= 100 && (command[8] & 0xFF) <= 100;
            // The last byte is 0x59 when every strength passes and 0x4E otherwise.
            return new byte[] {mFlag, 0x00, 0x52, 0x43, (byte) (ok ? 0x59 : 0x4E)};
        }
        return null;
    }
}
