package com.bratatix.tools.printertest.activitys.printers;

import static com.bratatix.tools.printertest.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.TextView;

import com.bratatix.tools.printertest.R;
import com.lvrenyang.dsio.DSIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import standin.PrinterStandIn;

/** The printer screen, the self-test page on every port, parameters. */
@RunWith(RobolectricTestRunner.class)
public class SelectPrinterActivityTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets a new server with its
     * counters and flags at their start values.
     */
    private final PrinterStandIn printer = new PrinterStandIn();

    @Before
    public void startPrinter() throws Exception {
        printer.start(9100, 5100);
    }

    @After
    public void stopPrinter() {
        // PrintUtils keeps its task in a static field, so the thread is stopped here to keep it
        // from running into the next test.
        PrintUtils.stopThread();
        printer.stop();
        // The default locale is JVM-wide and one test sets Locale.CHINA, so it is put back after
        // every test.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void showsVersionTitleAndSelectedPort() {
        SelectPrinterActivity activity = startPrinterScreen();
        assertEquals("PrinterTest-1.0", activity.getTitle().toString());
        assertEquals(string(R.string.printer_not_selected_please_select_printer_first), text(activity, R.id.tvPort));

        // Saving only writes settings, so the screen is built again to read the saved port when it
        // is created.
        saveNetPort();
        activity = startPrinterScreen();
        assertEquals(string(R.string.selected_printer) + ":\nNET: 127.0.0.1", text(activity, R.id.tvPort));
    }

    @Test
    public void selfTestWithoutPortAsksToSelectPrinter() {
        SelectPrinterActivity activity = startPrinterScreen();
        activity.findViewById(R.id.buttonPrintSelfTestPage).performClick();
        // Even with no port, the task runs and ends with the please-select message. Only the end
        // of tvInfo is checked, since earlier lines may come before the result.
        waitForTask();
        assertTrue(text(activity, R.id.tvInfo).endsWith(string(R.string.printer_not_selected_please_select_printer_first)));
    }

    @Test
    public void selfTestOverNet() {
        saveNetPort();
        SelectPrinterActivity activity = startPrinterScreen();
        activity.findViewById(R.id.buttonPrintSelfTestPage).performClick();
        waitForTask();
        // PrinterStandIn counts a page for each self-test command it receives, so exactly one must
        // arrive.
        assertEquals(1, printer.selfTestPages);
        assertTrue(text(activity, R.id.tvInfo).endsWith(string(R.string.runnable_send_data_success)));
    }

    @Test
    public void selfTestOverCom() throws Exception {
        File com = saveComFilePort();
        SelectPrinterActivity activity = startPrinterScreen();
        // The COM file must hold exactly the two bytes 0x12 0x54, shown as "1254". These are the
        // same bytes the USB test reads.
        assertEquals("1254", hex(clickAndRead(activity, R.id.buttonPrintSelfTestPage, com)));
    }

    @Test
    public void selfTestOverBluetoothThenChoosingAnotherPortClosesIt() throws Exception {
        BluetoothSocket socket = bluetoothPrinter("00:11:22:33:44:55");
        savePort(p -> {
            p.m_portType = PortParam.PortType_BTSPP;
            p.m_btsppPortBluetoothAddress = "00:11:22:33:44:55";
        });
        SelectPrinterActivity activity = startPrinterScreen();
        activity.findViewById(R.id.buttonPrintSelfTestPage).performClick();
        // The test first waits for the page to reach the printer, then for the task thread to end,
        // before inspecting the connection.
        waitUntil("the self-test page", () -> printer.selfTestPages == 1);
        waitForTask();
        // After the task ends, the Bluetooth connection in PrintRunnable's btspp field is still
        // open.
        DSIO btspp = ReflectionHelpers.getField(printRunnable(), "btspp");
        assertTrue(btspp.IsOpened());

        // Choosing the COM screen must close that open Bluetooth connection.
        activity.findViewById(R.id.buttonSelectCOMPrinter).performClick();
        assertFalse(btspp.IsOpened());
        assertTrue(socket != null);
    }

    @Test
    public void sendFailsWhenThePrinterStopsReading() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // With the socket's sink closed, nothing reads what the app sends, so its write fails. The
        // task must then end with runnable_send_data_failed.
        shadowOf(socket).getOutputStreamSink().close();
        savePort(p -> {
            p.m_portType = PortParam.PortType_BTSPP;
            p.m_btsppPortBluetoothAddress = "00:11:22:33:44:66";
        });
        SelectPrinterActivity activity = startPrinterScreen();
        activity.findViewById(R.id.buttonPrintSelfTestPage).performClick();
        waitForTask();
        assertTrue(text(activity, R.id.tvInfo).endsWith(string(R.string.runnable_send_data_failed)));
    }

    @Test
    public void selfTestOverUsb() throws Exception {
        UsbDevice device = usbPrinter(UsbConstants.USB_CLASS_PRINTER, 0x0483, 0x5720);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // The saved vendor and product ids match the device added above, which is how the USB port
        // finds it.
        savePort(p -> {
            p.m_portType = PortParam.PortType_USB;
            p.m_usbPortVendorId = 0x0483;
            p.m_usbPortProductId = 0x5720;
        });
        SelectPrinterActivity activity = startPrinterScreen();
        activity.findViewById(R.id.buttonPrintSelfTestPage).performClick();
        waitForTask();
        // The connection is reached through PrintRunnable's usb field and then its usbConnection
        // field. The shadow connection records outgoing bulk data in a stream.
        UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(printRunnable(), "usb"), "usbConnection");
        byte[] sent = new byte[2];
        InputStream out = shadowOf(connection).getOutgoingDataStream();
        // The stream must hold at least two bytes, and they must be 0x12 0x54.
        assertEquals(2, out.read(sent));
        assertArrayEquals(new byte[]{0x12, 0x54}, sent);
    }

    @Test
    public void refusedConnectionIsReported() {
        printer.stop();
        saveNetPort();
        SelectPrinterActivity activity = startPrinterScreen();
        activity.findViewById(R.id.buttonPrintSelfTestPage).performClick();
        waitForTask();
        assertTrue(text(activity, R.id.tvInfo).contains(string(R.string.runnable_connect_net_printer_failed)));
    }

    @Test
    public void readParametersShowsThemPlainOrSectioned() {
        saveNetPort();
        SelectPrinterActivity activity = startPrinterScreen();
        activity.findViewById(R.id.buttonReadPrinterParam).performClick();
        // The dialog is taken right after the click, before the task ends. The task's text then
        // appears in that dialog's tvInfo once waitForTask idles the main looper.
        TextView info = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvInfo);
        waitForTask();
        assertTrue(info.getText().toString(), info.getText().toString().contains(":\nModel: PrinterStandIn\nFirmware: 1.0\n"));

        // With Locale.CHINA, the same parameters must come out in sectioned form with headed
        // blocks such as "[打印机]".
        Locale.setDefault(Locale.CHINA);
        activity.findViewById(R.id.buttonReadPrinterParam).performClick();
        info = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvInfo);
        waitForTask();
        assertTrue(info.getText().toString().contains("[打印机]\n型号: PrinterStandIn\n"));
    }

    @Test
    public void unreadableParametersAreReportedWithTheTestAnswer() {
        // With paramReadable off, the result must be the not-readable message followed by the test
        // answer "Model=PrinterStandIn".
        printer.paramReadable = false;
        saveNetPort();
        SelectPrinterActivity activity = startPrinterScreen();
        activity.findViewById(R.id.buttonReadPrinterParam).performClick();
        TextView info = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvInfo);
        waitForTask();
        assertTrue(info.getText().toString().contains(string(R.string.runnable_param_not_readable) + "\nModel=PrinterStandIn"));
    }

    @Test
    public void setParamTestsCommunicationThenWritesTheBytes() {
        saveNetPort();
        SelectPrinterActivity activity = startPrinterScreen();
        PrintUtils.setParam(activity, new byte[]{0x1B, 0x40, 0x55});
        waitForTask();
        // received holds all bytes the server got, so only its tail is checked. It must end with
        // six bytes sent before the parameter, then 1B 40 55 exactly as given.
        assertTrue(hex(printer.received.toByteArray()).endsWith("1F1B1F430000" + "1B4055"));

        // An empty array is rejected, and the task ends with runnable_null_param_data.
        PrintUtils.setParam(activity, new byte[0]);
        waitForTask();
        assertTrue(text(activity, R.id.tvInfo).endsWith(string(R.string.runnable_null_param_data)));
    }

    @Test
    public void oneTaskAtATimeAndStopEndsIt() {
        // With paperOut set, the query task is still running when the self-test is clicked. The
        // click must then get the busy message instead of starting a second task.
        printer.paperOut = true;
        saveNetPort();
        SelectPrinterActivity activity = startPrinterScreen();
        PrintUtils.queryPrintResult(activity);
        waitUntil("the query", () -> text(activity, R.id.tvInfo).endsWith(string(R.string.runnable_quering)));
        activity.findViewById(R.id.buttonPrintSelfTestPage).performClick();
        waitUntil("the busy message", () -> text(activity, R.id.tvInfo).endsWith(string(R.string.runnable_task_running_please_wait)));

        // stopThread must end the running query within 3 s, and the refused self-test must not
        // have printed a page.
        long start = System.currentTimeMillis();
        PrintUtils.stopThread();
        waitForTask();
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertEquals(0, printer.selfTestPages);
    }

    private static PrintRunnable printRunnable() {
        return ReflectionHelpers.getStaticField(PrintUtils.class, "printRunnable");
    }

    /** A Bluetooth device whose socket the stand-in serves. */
    private BluetoothSocket bluetoothPrinter(String address) throws Exception {
        // The app opens this shadow socket. The daemon thread serves it by reading the app's bytes
        // from the output sink and answering through the input feeder.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Thread serve = new Thread(() -> {
            try {
                printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            } catch (Exception ignored) {
                // the app closed the socket
            }
        });
        // As a daemon, the serving thread does not keep the JVM alive after the tests.
        serve.setDaemon(true);
        serve.start();
        return socket;
    }

    static UsbDevice usbPrinter(int interfaceClass, int vendorId, int productId) {
        // Builds one interface of the given class with one bulk IN endpoint (0x81, top bit set)
        // and one bulk OUT endpoint (0x01). The device name is built from the ids, so each test
        // device gets its own path. "USB Printer" is the product name the USB screen shows.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        return new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId, 0, 0, 0, "maker", "USB Printer",
                "1.0", new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }
}
