/*
 * Drives each port selection screen under Robolectric. It checks that what a screen lists matches
 * the discovery source, and that a confirm or tap saves the chosen port through AppSettings.
 * saved() reads that port back as a PortParam. USB devices are added to the shadow UsbManager,
 * Bluetooth sightings arrive as ACTION_FOUND broadcasts built by found(), and network discovery
 * runs against a PrinterStandIn on local ports. screen and printer keep what a test started, so
 * tearDown can destroy the activity and stop the server even after a failed assertion.
 */
package com.bratatix.tools.printertest.activitys.printers;

import static com.bratatix.tools.printertest.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.settings.AppSettings;
import com.lvrenyang.dsprint.DSBTDiscover;
import com.lvrenyang.dsprint.DSNETPrinterDiscover;
import com.lvrenyang.dsserialport.DSSerialPortFinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.PrinterStandIn;

/** The COM, USB, network, Bluetooth SPP and Bluetooth device selection screens. */
@RunWith(RobolectricTestRunner.class)
public class SelectPortScreensTest {
    private ActivityController<? extends Activity> screen;
    private PrinterStandIn printer;

    /**
     * Both fields are checked for null because not every test starts a PrinterStandIn.
     */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        if (printer != null) {
            printer.stop();
        }
    }

    @Test
    public void comScreenListsSerialPathsSavesAndShowsTheChoice() {
        screen = Robolectric.buildActivity(SelectCOMPrinterActivity.class).setup();
        Activity activity = screen.get();
        Spinner path = activity.findViewById(R.id.spinnerComDevicePath);
        Spinner baud = activity.findViewById(R.id.spinnerComBaudrate);
        Spinner flow = activity.findViewById(R.id.spinnerComFlowControl);
        // The finder runs directly on the host, so the expected list is whatever /proc/tty/drivers
        // and /dev give, possibly empty. The screen must list exactly those paths, in the finder's
        // sorted order.
        String[] paths = new DSSerialPortFinder().getAllDevicesPath();
        String[] listed = new String[path.getCount()];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = path.getItemAtPosition(i).toString();
            assertTrue(listed[i], new File(listed[i]).exists());
        }
        assertArrayEquals(paths, listed);

        // With no serial device, nothing is selected and "null" is saved.
        String chosen = paths.length == 0 ? "null" : paths[paths.length - 1];
        // Math.max keeps the selection valid on an empty list: with no paths, setSelection(0) is
        // called instead of setSelection(-1).
        path.setSelection(Math.max(0, paths.length - 1));
        // Every entry is scanned and the one whose text equals "115200" is selected, so the test
        // does not depend on that value's position in the list.
        for (int i = 0; i < baud.getCount(); i++) {
            if (baud.getItemAtPosition(i).equals("115200")) {
                baud.setSelection(i);
            }
        }
        // Position 2 ends up as the trailing ",2" of the saved string, so the flow control is
        // stored as its list position.
        flow.setSelection(2);
        activity.findViewById(R.id.btnConfirm).performClick();
        assertTrue(activity.isFinishing());
        // With no serial device the expected text is "COM: null,115200,2".
        assertEquals("COM: " + chosen + ",115200,2", saved().toString());

        // A fresh screen must restore all three spinners from the saved values. Prefixing "" turns
        // a null selection into "null", so it still equals chosen.
        activity = Robolectric.buildActivity(SelectCOMPrinterActivity.class).setup().get();
        assertEquals(chosen, "" + ((Spinner) activity.findViewById(R.id.spinnerComDevicePath)).getSelectedItem());
        assertEquals("115200", ((Spinner) activity.findViewById(R.id.spinnerComBaudrate)).getSelectedItem());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerComFlowControl)).getSelectedItemPosition());
    }

    @Test
    public void usbScreenListsPrintersAndPl2303AndSavesTheTappedOne() {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Only two of these three devices should be listed. One has a printer-class interface and
        // one has the PL2303 ids 0x067B/0x2303, matching DSUSBPrinterDiscover's rule. The
        // mass-storage device is left out.
        shadowOf(usb).addOrUpdateUsbDevice(SelectPrinterActivityTest.usbPrinter(UsbConstants.USB_CLASS_PRINTER, 0x0484, 0x5720), true);
        shadowOf(usb).addOrUpdateUsbDevice(SelectPrinterActivityTest.usbPrinter(0xFF, 0x067B, 0x2303), true);
        shadowOf(usb).addOrUpdateUsbDevice(SelectPrinterActivityTest.usbPrinter(UsbConstants.USB_CLASS_MASS_STORAGE, 0x0781, 0x5567), true);
        screen = Robolectric.buildActivity(SelectUSBPrinterActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.listViewPrinterDevice);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(row(list, i));
        }
        // The rows are sorted before comparing because the order of UsbManager's device map is not
        // set by the test.
        Collections.sort(rows);
        assertEquals("[USB Printer|VID:0x0484,PID:0x5720, USB Printer|VID:0x067B,PID:0x2303]", rows.toString());

        // Row 1 is read from the unsorted list, so either device may be the one tapped. The saved
        // text must be "USB: " followed by that row's VID/PID string.
        String tapped = row(list, 1).split("\\|")[1];
        tap(list, 1);
        assertEquals("USB: " + tapped, saved().toString());
    }

    @Test
    public void netScreenDiscoversTheStandInTogglesSearchStopAndSavesItsIp() throws Exception {
        PrinterStandIn standIn = new PrinterStandIn();
        // Once started, the server is stored in printer so tearDown stops it even if the screen
        // fails.
        standIn.start(9100, 5100);
        printer = standIn;
        screen = Robolectric.buildActivity(SelectNETPrinterActivity.class).setup();
        Activity activity = screen.get();
        ListView list = activity.findViewById(R.id.listViewPrinterDevice);
        View search = activity.findViewById(R.id.btnSearchPrinter);
        View stop = activity.findViewById(R.id.btnStopSearch);
        // Discovery results reach the list through the main looper, which waitUntil idles on every
        // poll.
        waitUntil("the stand-in listed", () -> list.getCount() == 1);
        assertEquals("PrinterStandIn|127.0.0.1", row(list, 0));
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());

        // A start right after a stop keeps discovering.
        DSNETPrinterDiscover discover = ReflectionHelpers.getField(activity, "printerDiscover");
        // isDiscovering is checked only after a 300 ms pause. A flag set by startDiscover and then
        // cleared by the stopped run would therefore fail the test.
        discover.stopDiscover();
        discover.startDiscover();
        Thread.sleep(300);
        assertTrue(discover.isDiscovering());

        // After stop, the buttons swap back: search shows again and stop is hidden.
        stop.performClick();
        waitUntil("the search to end", () -> search.getVisibility() == View.VISIBLE && stop.getVisibility() == View.GONE);

        // The tap saves the listed IP address and closes the screen.
        tap(list, 0);
        assertTrue(activity.isFinishing());
        assertEquals("NET: 127.0.0.1", saved().toString());
    }

    @Test
    public void btsppScreenListsFoundDevicesOncePerAddressWithoutAudioAndSavesTheAddress() {
        screen = Robolectric.buildActivity(SelectBTSPPPrinterActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.listViewPrinterDevice);
        // The device class is shown as six hex digits, so 0x0680 appears as TYPE:000680 next to
        // RSSI -60.
        found("00:11:22:33:44:55", "Printer", 0x0680, -60);
        waitUntil("the printer listed", () -> list.getCount() == 1);
        assertEquals("Printer(RSSI:-60,TYPE:000680)|00:11:22:33:44:55", row(list, 0));

        // A repeat sighting replaces the row; a missing name shows as "BT"; the service bit is kept.
        found("00:11:22:33:44:55", null, 0x020680, -70);
        // The test waits on the row text rather than the count. A sighting of the same address
        // must keep the list at one row with new values, RSSI -70 and class 020680.
        waitUntil("the row replaced", () -> row(list, 0).startsWith("BT(RSSI:-70,TYPE:020680)"));
        // An audio device is dropped.
        found("00:11:22:33:44:77", "Headset", 0x200404, -50);
        // There is no condition to wait for here, since the list is expected not to change. One
        // idle delivers the broadcast, and then the count must still be 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());

        tap(list, 0);
        assertEquals("BTSPP: 00:11:22:33:44:55", saved().toString());
    }

    @Test
    public void btDeviceScreenSavesAddressAndDeviceType() {
        // The device type 3 passed as an extra must come back as m_btdevicePortDeviceType in the
        // saved port.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectBTDeviceActivity.class)
                .putExtra(SelectBTDeviceActivity.EXTRA_DeviceType, 3);
        screen = Robolectric.buildActivity(SelectBTDeviceActivity.class, intent).setup();
        ListView list = screen.get().findViewById(R.id.listViewPrinterDevice);
        found("00:11:22:33:44:66", "Label", 0x0680, -40);
        waitUntil("the device listed", () -> list.getCount() == 1);

        // A start right after a stop still reports what is found.
        DSBTDiscover discover = ReflectionHelpers.getField(screen.get(), "printerDiscover");
        // After a stop and an immediate start, a new sighting must still be received, bringing the
        // list to two rows.
        discover.stopDiscover();
        discover.startDiscover();
        found("00:11:22:33:44:77", "Label2", 0x0680, -40);
        waitUntil("the second device listed", () -> list.getCount() == 2);

        // Row 0 is the first device found, so its address is the one that must be saved.
        tap(list, 0);
        PortParam p = saved();
        assertEquals(PortParam.PortType_BTDEVICE, p.m_portType);
        assertEquals("00:11:22:33:44:66", p.m_btdevicePortBluetoothAddress);
        assertEquals(3, p.m_btdevicePortDeviceType);
    }

    /**
     * A new PortParam is loaded from AppSettings, so the assertions see what was saved, not what
     * the screen holds.
     */
    private static PortParam saved() {
        PortParam p = new PortParam();
        AppSettings.loadSelecedPrinterPortParam(RuntimeEnvironment.getApplication(), p);
        return p;
    }

    /** A row as "name|address", read from the view the adapter gives the list. */
    private static String row(ListView list, int position) {
        // Passing null as convertView makes the adapter build a new row view on every call.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.tvPrinterDeviceName)).getText() + "|"
                + ((TextView) v.findViewById(R.id.tvPrinterDeviceAddress)).getText();
    }

    private static void tap(ListView list, int position) {
        // Position is passed as both position and id, and the list's OnItemClickListener is called
        // as for a user tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** What the Bluetooth stack broadcasts when discovery sees a device. */
    private static void found(String address, String name, int deviceClass, int rssi) {
        // The name may be null to test the "BT" fallback. RSSI is put as a short because
        // EXTRA_RSSI is a short extra.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        // Robolectric delivers this broadcast when the main looper runs, which is why callers idle
        // it or waitUntil afterwards.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
    }
}
