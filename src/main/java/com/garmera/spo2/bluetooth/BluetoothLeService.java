/*
 * Holds one GATT client for the oximeter and reports every event as a broadcast instead of a
 * direct callback. connect opens the link. The callback starts service discovery once the link is
 * up, turns on notifications for one characteristic, and forwards each notification's bytes.
 * Clients bind from the same process and reach the instance through LocalBinder.
 */
package com.garmera.spo2.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Bound service holding the GATT link to the oximeter; reports connection changes and received
 * data as broadcasts to this app.
 */
public class BluetoothLeService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.garmera.spo2.bluetooth.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.garmera.spo2.bluetooth.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_DATA_AVAILABLE = "com.garmera.spo2.bluetooth.ACTION_DATA_AVAILABLE";
    /** byte[] extra of ACTION_DATA_AVAILABLE. */
    public static final String EXTRA_DATA = "com.garmera.spo2.bluetooth.EXTRA_DATA";

    private static final UUID UUID_SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID UUID_NOTIFY = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it asks
     * the device to send notifications.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    /**
     * Replaced on each connect call; disconnect and onDestroy act on whichever client it holds.
     */
    private BluetoothGatt mGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED));
                // Service discovery can start only once the link is up, and its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
                // Releases the client on disconnection, so another link needs a fresh connect
                // call.
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A device without the oximeter service stays connected but sends nothing.
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            if (service == null) return;
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID_NOTIFY);
            // This only routes notifications to onCharacteristicChanged on the phone side; the
            // descriptor write below is what makes the device send them.
            gatt.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor descriptor = c.getDescriptor(UUID_CLIENT_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // One broadcast per notification, carrying the characteristic's current value as
            // EXTRA_DATA.
            broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, c.getValue()));
        }
    };

    /**
     * Binder handing the service itself to the client in the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGatt != null) mGatt.close();
    }

    /**
     * Opens a GATT link to the device; the result arrives as a broadcast.
     */
    public void connect(BluetoothDevice device) {
        // autoConnect false makes a direct connection attempt now instead of waiting for the
        // device to appear.
        mGatt = device.connectGatt(this, false, mGattCallback);
    }

    /**
     * Drops the GATT link, if any; ACTION_GATT_DISCONNECTED follows.
     */
    public void disconnect() {
        if (mGatt != null) mGatt.disconnect();
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
