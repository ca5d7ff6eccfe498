package com.garmera.spo2.usbserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * USB 血氧仪通信: opens the attached device that has a bulk IN endpoint, reads it on its own
 * thread and reports the data and the plug state to the listener.
 */
public class USBCommManager {
    private static final String TAG = USBCommManager.class.getSimpleName();
    private static final String ACTION_USB_PERMISSION = "com.garmera.spo2.USB_PERMISSION";
    /**
     * One per process, created lazily under the class lock.
     */
    private static USBCommManager sInstance;

    private final Context mContext;
    private final UsbManager mUsbManager;
    private USBCommListener mListener;
    private boolean mReceiverRegistered;
    private UsbDevice mAskedDevice; // last device permission was asked for, so each resume does not ask again
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private Thread mReadThread;

    /**
     * 数据与连接状态的回调
     */
    public interface USBCommListener {
        void onReceiveData(byte[] dat);

        void onUSBStateChanged(boolean isPlugged);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // Only the open device's detach closes the connection; detaching any other device
                // is ignored.
                if (mDevice != null && mDevice.equals(device)) close();
            } else if (!ACTION_USB_PERMISSION.equals(intent.getAction())
                    || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connect(device);
            }
        }
    };

    private USBCommManager(Context context) {
        // Application context, so the shared instance never holds on to an activity.
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    }

    /**
     * 获取共享的实例
     */
    public static synchronized USBCommManager getUSBManager(Context context) {
        if (sInstance == null) sInstance = new USBCommManager(context);
        return sInstance;
    }

    public void setListener(USBCommListener listener) {
        mListener = listener;
    }

    /**
     * Registers the USB receiver once and opens an attached device unless one is already open.
     */
    public void initConnection() {
        // The flag keeps repeated calls, such as one per resume, from registering the receiver
        // twice.
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            mContext.registerReceiver(mUsbReceiver, filter);
            mReceiverRegistered = true;
        }
        // Every attached device is tried, but connect returns at once while a connection is open,
        // so at most one device is opened.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) connect(device);
    }

    /**
     * Opens the device on its first bulk IN endpoint, asking for permission first if needed.
     */
    private void connect(UsbDevice device) {
        // Only one device at a time; further devices are ignored until close clears mConnection.
        if (mConnection != null || device == null) return;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                // The first bulk IN endpoint found is used; a device without one is skipped
                // silently.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    open(device, intf, ep);
                    return;
                }
            }
        }
    }

    private void open(UsbDevice device, UsbInterface intf, final UsbEndpoint ep) {
        if (!mUsbManager.hasPermission(device)) {
            // The permission receiver calls connect again once the user grants it.
            if (!device.equals(mAskedDevice)) {
                mAskedDevice = device;
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
                mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, 0));
            }
            return;
        }
        final UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null) return;
        // Claiming with force detaches a kernel driver that holds the interface. On failure, the
        // connection is closed so it is not left open.
        if (!connection.claimInterface(intf, true)) {
            connection.close();
            return;
        }
        mDevice = device;
        mConnection = connection;
        // Reads block, so they run on a separate thread; onReceiveData is called from that thread.
        mReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                read(connection, ep);
            }
        });
        mReadThread.start();
        // A listener must be set before initConnection, or this call fails.
        mListener.onUSBStateChanged(true);
    }

    /**
     * 读线程: hands every chunk read from the bulk IN endpoint to the listener until the connection closes.
     */
    private void read(UsbDeviceConnection connection, UsbEndpoint ep) {
        UsbRequest request = new UsbRequest();
        ByteBuffer buf = ByteBuffer.allocate(64);
        try {
            if (!request.initialize(connection, ep)) return;
            // Loops while a request can be queued and waited on. Closing the connection makes
            // requestWait return null or throw, and either one ends the thread.
            while (request.queue(buf) && connection.requestWait() != null) {
                // Only the filled part is copied, into a fresh array, because buf is reused for
                // the next request.
                if (buf.position() > 0) mListener.onReceiveData(Arrays.copyOf(buf.array(), buf.position()));
                buf.clear();
            }
        } catch (RuntimeException e) {
            Log.i(TAG, "read: stopped " + e);
        } finally {
            request.close();
        }
    }

    /**
     * Closes the open device, which ends the read thread, and reports the unplug.
     */
    private void close() {
        // Closing the connection is what makes the blocked read return.
        mConnection.close();
        mReadThread.interrupt();
        mConnection = null;
        mDevice = null;
        mReadThread = null;
        // The fields are cleared before reporting, so connect accepts the next device. Only call
        // this while a device is open.
        mListener.onUSBStateChanged(false);
    }
}
