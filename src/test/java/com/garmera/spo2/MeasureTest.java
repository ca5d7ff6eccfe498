/*
 * Runs the measure screen against simulated oximeters: a Bluetooth LE device found by scanning and
 * connected through the app's BluetoothLeService, and a USB serial device present at start. Both
 * paths deliver the same five-byte packets built by packets(). Each test then waits until the
 * screen shows the values, until records are stored for the default user, and, once the device
 * goes away, checks that storing stops. A third test opens and closes the three tips dialogs.
 */
package com.garmera.spo2;

import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmera.spo2.activity.MainActivity;
import com.garmera.spo2.bluetooth.BluetoothLeService;
import com.garmera.spo2.usbserial.USBCommManager;
import com.garmera.spo2.user.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 6: measuring over Bluetooth LE and USB, and the tips popups. */
public class MeasureTest extends AppTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Test
    public void bluetoothScanConnectMeasureRecordDisconnect() throws Exception {
        main = startMain();
        View flDialog = main.findViewById(R.id.flDialog);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // Tapping search turns the adapter on, starts one LE scan and shows the device list
        // dialog.
        click(main.findViewById(R.id.btnMeasureSearch));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNotNull(adapter.getSingleLeScanCallback());
        assertEquals(View.VISIBLE, flDialog.getVisibility());
        ListView list = (ListView) flDialog.findViewById(R.id.lvDevices);
        assertNotNull(list);
        click(flDialog.findViewById(R.id.btnCancel));
        idle();
        assertEquals(View.GONE, flDialog.getVisibility());
        // Cancel must stop the scan as well as hide the dialog.
        assertTrue(adapter.getLeScanCallbacks().isEmpty());

        click(main.findViewById(R.id.btnMeasureSearch));
        assertEquals(View.VISIBLE, flDialog.getVisibility());
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("Oximeter");
        // The same device is reported twice, and the list must still hold it only once.
        adapter.getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        adapter.getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        idle();
        assertEquals(1, list.getAdapter().getCount());

        // Robolectric creates the service, and it is registered under its component so the
        // activity's bindService receives this service's binder.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // Tapping the row starts the connection and shows a progress dialog until it completes.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        assertEquals("Connecting...", shadowOf(connecting).getMessage().toString());
        idle();
        // By now the service's connect call has created a GATT client on the device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // These are the service and notifying characteristic the app subscribes to, plus the
        // descriptor its notification setup writes; notifyConnection then lets connection,
        // discovery and subscription run.
        BluetoothGattService svc = new BluetoothGattService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(svc);
        shadowOf(gatt).allowCharacteristicNotification(c);
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        assertFalse(connecting.isShowing());
        assertEquals(View.GONE, flDialog.getVisibility());

        // SpO2 98, PR 150 (bit 7 in byte 2), PI 0.5, sent in two notifications that split a packet.
        byte[] packets = packets(2, 0x45, 98, 150);
        // The ten bytes go out in chunks of 7: the first notification carries packet one and two
        // bytes of packet two, the second the remaining three bytes.
        for (int i = 0; i < packets.length; i += 7) {
            c.setValue(Arrays.copyOfRange(packets, i, Math.min(i + 7, packets.length)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        }
        assertShows(98, 150, "0.5");
        // Records are polled until one appears, since storing is not checked as part of the
        // display update.
        await(() -> records() > 0);

        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
        assertRecordingStopped();
    }

    @Test
    public void usbOximeterReplacesSearchAndMeasures() throws Exception {
        // 0x81 is endpoint 1 in the IN direction, the bulk endpoint the data arrives on.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new UsbInterface[]{intf});
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "Oximeter", "1.0",
                new UsbConfiguration[]{cfg}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // true grants permission for the device; it is added before the activity starts so the app
        // finds it while opening.
        shadowOf(usb).addOrUpdateUsbDevice(dev, true);
        main = startMain();
        ImageView search = (ImageView) main.findViewById(R.id.btnMeasureSearch);
        assertFalse(search.isClickable());
        // With a USB oximeter attached, search cannot be tapped and its icon shows the USB device.
        assertEquals(R.mipmap.usb_oximeter, shadowOf(search.getDrawable()).getCreatedFromResId());

        // The connection is private to the USBCommManager instance, so reflection reaches it to
        // feed incoming bytes.
        Field field = USBCommManager.class.getDeclaredField("mConnection");
        field.setAccessible(true);
        UsbDeviceConnection conn = (UsbDeviceConnection) field.get(USBCommManager.getUSBManager(main));
        // 4 bytes before the first sync byte, skipped by the parser, then 12 packets: the 64 bytes the read request waits for.
        byte[] data = new byte[64];
        System.arraycopy(packets(12, 0x4c, 95, 64), 0, data, 4, 60);
        // Up to 31 tries 100 ms apart, about three seconds, before the last exception is rethrown.
        for (int i = 0; ; i++) {
            // The shadow throws until the read thread has initialised its request.
            try {
                shadowOf(conn).writeIncomingData(data);
                break;
            } catch (IllegalStateException e) {
                if (i == 30) throw e;
                Thread.sleep(100);
            }
        }
        assertShows(95, 64, "1.2");
        await(() -> records() > 0);

        shadowOf(usb).removeUsbDevice(dev);
        // The device is removed from the manager and the detach broadcast is sent, as happens when
        // the cable is pulled.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        idle();
        assertTrue(search.isClickable());
        assertEquals(R.mipmap.measure_search, shadowOf(search.getDrawable()).getCreatedFromResId());
        assertRecordingStopped();
    }

    @Test
    public void tipsPopUpAndClose() throws Exception {
        main = startMain();
        View flDialog = main.findViewById(R.id.flDialog);
        // Each row pairs the tapped value view with the dialog's expected title and content
        // strings.
        int[][] tips = {{R.id.viewSpO2Value, R.string.spo2_tips_dialog_title, R.string.spo2_tips_dialog_content},
                {R.id.viewPRValue, R.string.pr_tips_dialog_title, R.string.pr_tips_dialog_content},
                {R.id.viewPiValue, R.string.pi_tips_dialog_title, R.string.pi_tips_dialog_content}};
        for (int[] tip : tips) {
            click(main.findViewById(tip[0]));
            assertEquals(View.VISIBLE, flDialog.getVisibility());
            assertEquals(main.getString(tip[1]), ((TextView) flDialog.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals(main.getString(tip[2]), ((TextView) flDialog.findViewById(R.id.tvContent)).getText().toString());
            // The PI dialog is closed with the back key and the others with the close button, so
            // both paths are covered.
            if (tip[0] == R.id.viewPiValue) main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            else click(flDialog.findViewById(R.id.btnDialogClose));
            idle();
            assertEquals(View.GONE, flDialog.getVisibility());
        }
        // None of the taps may have shown a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** n oximeter packets carrying the given beep flag and PI (byte 0 low bits), SpO2 and pulse rate. */
    private static byte[] packets(int n, int beepAndPi, int spo2, int pr) {
        // Each packet is five bytes: header with bit 7 set, wave, a byte with PR bit 7 moved to
        // bit 6, PR's low seven bits, then SpO2. For PR 150, byte 2 is 0x80 >> 1 = 0x40 and byte 3
        // is 150 & 0x7f = 22.
        byte[] b = new byte[n * 5];
        for (int i = 0; i < b.length; i += 5) {
            b[i] = (byte) (0x80 | beepAndPi);
            // i steps by 5 and is taken mod 100, so the wave byte stays below 0x80 and never looks
            // like a header; 12 packets give 0, 5, up to 55.
            b[i + 1] = (byte) (i % 100);
            b[i + 2] = (byte) ((pr & 0x80) >> 1);
            b[i + 3] = (byte) (pr & 0x7f);
            b[i + 4] = (byte) spo2;
        }
        return b;
    }

    private void assertShows(int spo2, int pr, String pi) throws Exception {
        TextView tvSpO2 = (TextView) main.findViewById(R.id.tvSpO2);
        await(() -> tvSpO2.getText().toString().equals(String.valueOf(spo2)));
        assertEquals(String.valueOf(pr), ((TextView) main.findViewById(R.id.tvPulseRate)).getText().toString());
        assertEquals(pi, ((TextView) main.findViewById(R.id.tvPi)).getText().toString());
    }

    private static void assertRecordingStopped() throws Exception {
        Thread.sleep(100); // lets a save that was running as the timer got cancelled end
        int stored = records();
        // If storing were still running, the count would grow during these 1.2 s.
        Thread.sleep(1200);
        assertEquals(stored, records());
    }

    private static int records() {
        // The default user is the current one throughout these tests, so its count is what
        // measuring stored.
        return count(User.DEFAULT_USER_NAME);
    }
}
