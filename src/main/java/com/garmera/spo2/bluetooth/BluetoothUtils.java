package com.garmera.spo2.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Shared helper for the LE scan and the link to the oximeter through BluetoothLeService.
 * All Context work uses the application context.
 */
public class BluetoothUtils {
    private static final long SCAN_PERIOD = 10000L; // 搜索时长（毫秒）
    /**
     * Created eagerly; every screen shares this instance's listener, binding and receiver state.
     */
    private static final BluetoothUtils sDefault = new BluetoothUtils();

    /**
     * Main-looper handler, so the automatic stop and its onStopScan run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BTConnectListener mListener;
    private BluetoothLeService mService; // 已连接的服务，未连接时为 null
    private BluetoothDevice mPendingDevice; // 等待服务连接后再连接的设备
    private Context mBindContext; // 绑定服务所用的 Context，未绑定时为 null
    private Context mReceiverContext; // 注册广播所用的 Context，未注册时为 null

    /**
     * Callbacks of scan, connection and data; scan start/stop, connection and data arrive on the
     * UI thread, found devices on the thread the LE scan reports on.
     */
    public interface BTConnectListener {
        void onFoundDevice(BluetoothDevice device);

        void onStartScan();

        void onStopScan();

        void onConnected();

        void onDisconnected();

        void onReceiveData(byte[] dat);
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A listener must be set before scanning. This runs on the scan's thread, and the same
            // device can be reported more than once.
            mListener.onFoundDevice(device);
        }
    };

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            startScan(false);
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the service runs in this process and returns its LocalBinder.
            mService = ((BluetoothLeService.LocalBinder) binder).getService();
            // A device requested before the binding completed is connected now, and only once.
            if (mPendingDevice != null) {
                mService.connect(mPendingDevice);
                mPendingDevice = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service dies unexpectedly; unbinding does not trigger it, so
            // unbindService clears mService itself.
            mService = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The registered filter admits only the three actions below.
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mListener.onConnected();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mListener.onDisconnected();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                mListener.onReceiveData(intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    private BluetoothUtils() {
    }

    /**
     * @return the single shared instance
     */
    public static BluetoothUtils getDefaultBluetoothUtils() {
        return sDefault;
    }

    /**
     * Sets the one listener, replacing any earlier one.
     */
    public void setConnectListener(BTConnectListener listener) {
        mListener = listener;
    }

    /**
     * Turns the adapter on if it is off.
     */
    public void enable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabling is asynchronous; the adapter may still be off when this returns.
        if (!adapter.isEnabled()) adapter.enable();
    }

    /**
     * Starts an LE scan that stops by itself after SCAN_PERIOD, or stops the running scan.
     * Must be called on the UI thread.
     */
    public void startScan(boolean enable) {
        // The pending automatic stop is always dropped first. A restarted scan then gets the full
        // period, and a manual stop leaves no stop queued behind it.
        mHandler.removeCallbacks(mStopScanRunnable);
        if (enable) {
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
            mListener.onStartScan();
        } else {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
            mListener.onStopScan();
        }
    }

    /**
     * Stops the scan and connects to the device, binding BluetoothLeService first if needed.
     */
    public void connect(Context context, BluetoothDevice device) {
        // Also reports onStopScan to the listener before connecting.
        startScan(false);
        Context app = context.getApplicationContext();
        // A binding made on another application context is not reused.
        if (mService != null && mBindContext == app) {
            mService.connect(device);
        } else {
            // Only the latest device is kept; a second connect before the binding completes
            // replaces the first.
            mPendingDevice = device;
            mBindContext = app;
            app.bindService(new Intent(app, BluetoothLeService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Drops the link to the device, if the service is bound.
     */
    public void disconnect() {
        if (mService != null) mService.disconnect();
    }

    /**
     * Unbinds BluetoothLeService from the context it was bound with; does nothing if unbound.
     */
    public void unbindService(Context context) {
        // The context argument is not used; unbinding always goes through the context the bind was
        // made with.
        if (mBindContext != null) {
            mBindContext.unbindService(mConnection);
            mBindContext = null;
            mService = null;
        }
    }

    /**
     * Registers the receiver for the service broadcasts, once per application context.
     */
    public void registerBroadcastReceiver(Context context) {
        Context app = context.getApplicationContext();
        // Compared by identity; registering the same receiver twice would deliver each broadcast
        // twice.
        if (mReceiverContext == app) return;
        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        app.registerReceiver(mReceiver, filter);
        mReceiverContext = app;
    }

    /**
     * Unregisters the receiver from the context it was registered with; does nothing if not
     * registered.
     */
    public void unregisterBroadcastReceiver(Context context) {
        if (mReceiverContext != null) {
            mReceiverContext.unregisterReceiver(mReceiver);
            mReceiverContext = null;
        }
    }
}
