/*
 * Runs printer test operations on a background thread over one of five transports (serial, USB,
 * TCP, UDP, Bluetooth SPP) and reports progress as timestamped text on registered TextViews. A
 * caller sets the public m_ flags and data fields, then calls startThread. run executes
 * threadFunction, which performs the flagged steps in a fixed order and stops at the first failure
 * or when stopThread is requested. Each step first calls openPortIfNotOpened, which picks the
 * transport from m_portParam and points io at it, then talks to the printer through io. Status
 * text and received bytes are handed to the UI thread through the Activity.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import com.bratatix.tools.printertest.R;
import com.lvrenyang.dscomio.DSCOMIO;
import com.lvrenyang.dsio.DSBTSPPClientIO;
import com.lvrenyang.dsio.DSIO;
import com.lvrenyang.dsio.DSIOCommonInterface;
import com.lvrenyang.dsio.DSTCPClientIO;
import com.lvrenyang.dsio.DSUDPClientIO;
import com.lvrenyang.dsio.DSUSBClientIO;
import com.lvrenyang.dsprint.DSCommProto;
import com.lvrenyang.dsprint.DSParamAnalyzer;
import com.lvrenyang.dsprint.DSParamReader;
import com.lvrenyang.dsprint.DSPos;
import com.lvrenyang.dsprint.DSSet;
import com.lvrenyang.dsprint.DSUSBPrinterDiscover;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrintRunnable implements Runnable {
    private Activity activity;

    /**
     * Selected printer connection settings. openPortIfNotOpened returns false with a prompt when
     * this is null or its type is null or empty.
     */
    public PortParam m_portParam;
    /**
     * Each flag enables one step of threadFunction, and the byte arrays are that step's input.
     * resetFunction clears the flags but leaves m_paramData and m_dataToSend as they were, and
     * m_dataToSend serves both sendData and studyLabelSensor.
     */
    public boolean m_setParam;
    public byte[] m_paramData;
    public boolean m_readParam;
    public boolean m_sendData;
    public byte[] m_dataToSend;
    public boolean m_queryRTStatus;
    public boolean m_queryPrintResult;
    public boolean m_studyLabelSensor;

    /**
     * One instance per transport, kept for the object's lifetime so an opened port can be reused
     * across tasks; closePort closes whichever of them are open.
     */
    private DSCOMIO com = new DSCOMIO();
    private DSUSBClientIO usb = new DSUSBClientIO();
    private DSTCPClientIO tcp = new DSTCPClientIO();
    private DSUDPClientIO udp = new DSUDPClientIO();
    private DSBTSPPClientIO btspp = new DSBTSPPClientIO();

    /**
     * After a successful open this points at one of the transport fields above; until then it is a
     * separate DSIO instance matching none of them.
     */
    private DSIO io = new DSIO();

    /**
     * Targets for status text: every message is written to each view in this list.
     */
    private List<TextView> textViewInfos = new ArrayList<>();
    private List<DSIO.DSIODataReceivedCallBack> dataReceivedCallBacks = new ArrayList<>();

    /**
     * Busy tracking: startThread increments started_count before launching and run increments
     * finished_count after threadFunction returns, so a task counts as running while they differ.
     * For example, after two completed tasks both are 2; a third start makes it 3 against 2 until
     * that task finishes.
     */
    private int started_count = 0;
    private int finished_count = 0;
    /**
     * Set by stopThread. threadFunction checks it only before each step, so a step already in
     * progress is not cut short by the flag alone.
     */
    private boolean exit_runnable = false;

    public PrintRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // threadFunction catches every Throwable, so this increment is reached even when a step
        // throws, and the runnable does not stay marked busy.
        threadFunction();
        finished_count++;
    }

    public boolean isThreadRunning() {
        return (started_count != finished_count);
    }

    /**
     * Rejects the call with a wait message while a previous task is still running, so a new thread
     * is not started on top of it. It also clears any earlier stop request before starting.
     */
    public boolean startThread() {
        if (isThreadRunning()) {
            showMessage(R.string.runnable_task_running_please_wait);
            return false;
        }
        started_count++;
        exit_runnable = false;
        new Thread(this).start();
        return true;
    }

    public void stopThread() {
        // Raising the flag first keeps the remaining steps from starting; closing the ports
        // afterwards affects any transport left open.
        exit_runnable = true;
        closePort();
    }

    /**
     * Each transport is closed according to its own state, not only io, so a port left open from
     * an earlier selection is closed too.
     */
    public void closePort() {
        if (com.IsOpened()) {
            com.Close();
        }
        if (usb.IsOpened()) {
            usb.Close();
        }
        if (tcp.IsOpened()) {
            tcp.Close();
        }
        if (udp.IsOpened()) {
            udp.Close();
        }
        if (btspp.IsOpened()) {
            btspp.Close();
        }
    }

    /**
     * Replaces the text of every registered view with one timestamped line, e.g. "14:03:07.125:
     * message". The work is posted to the UI thread, so the worker thread can call this.
     */
    public void showMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                @SuppressLint("SimpleDateFormat")
                String str_date = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
                for (TextView textViewInfo : textViewInfos) {
                    textViewInfo.setText(str_date + ": " + message);
                }
            }
        });
    }

    public void showMessage(int resID) {
        showMessage(activity.getString(resID));
    }

    /**
     * Keeps the existing text and adds the timestamped line after a newline, so a sequence of
     * messages accumulates in the views.
     */
    public void appendMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                @SuppressLint("SimpleDateFormat")
                String str_date = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
                for (TextView textViewInfo : textViewInfos) {
                    textViewInfo.setText(textViewInfo.getText() + "\n" + str_date + ": " + message);
                }
            }
        });
    }

    public void appendMessage(int resId) {
        appendMessage(activity.getString(resId));
    }

    private void threadFunction() {
        // Starts true so the first enabled step can run. Each later step runs only if its flag is
        // set, every earlier enabled step returned true, and no stop was requested. The order is:
        // set parameters, read parameters, send data, real-time status, print result, label sensor
        // study.
        boolean all_success = true;
        try {
            if (!exit_runnable) {
                if (m_setParam) {
                    all_success = setParam();
                }
            }
            if (!exit_runnable) {
                if (all_success) {
                    if (m_readParam) {
                        all_success = readParam();
                    }
                }
            }
            if (!exit_runnable) {
                if (all_success) {
                    if (m_sendData) {
                        all_success = sendData();
                    }
                }
            }
            if (!exit_runnable) {
                if (all_success) {
                    if (m_queryRTStatus) {
                        all_success = queryRTStatus();
                    }
                }
            }
            if (!exit_runnable) {
                if (all_success) {
                    if (m_queryPrintResult) {
                        all_success = queryPrintResult();
                    }
                }
            }
            if (!exit_runnable) {
                if (all_success) {
                    if (m_studyLabelSensor) {
                        all_success = studyLabelSensor();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            showMessage(e.toString());
        }
    }

    /**
     * Clears only the step flags; port settings and data arrays are left for the caller to
     * overwrite.
     */
    public void resetFunction() {
        m_setParam = false;
        m_readParam = false;
        m_sendData = false;
        m_queryRTStatus = false;
        m_queryPrintResult = false;
        m_studyLabelSensor = false;
    }

    public void addTextViewInfo(TextView textView) {
        textViewInfos.add(textView);
    }

    public void removeTextViewInfo(TextView textView) {
        textViewInfos.remove(textView);
    }

    public void addDataReceivedCallBack(DSIO.DSIODataReceivedCallBack dataReceivedCallBack) {
        dataReceivedCallBacks.add(dataReceivedCallBack);
    }

    public void removeDataReceivedCallBack(DSIO.DSIODataReceivedCallBack dataReceivedCallBack) {
        dataReceivedCallBacks.remove(dataReceivedCallBack);
    }

    /**
     * Registers one forwarder on the current io. Each received byte array is passed, on the UI
     * thread, to every listener that is in dataReceivedCallBacks at that moment.
     */
    private void ioSetReceivedCallback() {
        if (io != null) {
            io.SetReceivedCallback(new DSIO.DSIODataReceivedCallBack() {
                @Override
                public void OnReceived(final byte[] data) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (DSIO.DSIODataReceivedCallBack dataReceivedCallBack : dataReceivedCallBacks) {
                                dataReceivedCallBack.OnReceived(data);
                            }
                        }
                    });
                }
            });
        }
    }

    private boolean openPortIfNotOpened() {

        // An open TCP connection is closed here, so network printers get a fresh connection for
        // every step, while the other transports stay open and are reused.
        if (io.IsOpened()) {
            if (io == tcp) {
                io.Close();
            }
        }

        if (!io.IsOpened()) {
            // Port selection runs only when io is not open. The type string is compared against
            // the PortParam constants, and any other value is rejected with the same prompt as a
            // missing selection.
            if (m_portParam == null || m_portParam.m_portType == null || m_portParam.m_portType.isEmpty()) {
                showMessage(R.string.printer_not_selected_please_select_printer_first);
                return false;
            }

            if (m_portParam.m_portType.compareTo(PortParam.PortType_COM) == 0) {
                showMessage(activity.getString(R.string.runnable_opening_com_device) + m_portParam.m_comPortDevicePath);
                com.Open(m_portParam.m_comPortDevicePath, m_portParam.m_comPortBaudrate);
                // Flow control is set right after Open, before the open check; if Open failed, the
                // method still reports failure just below.
                com.SetFlowControl(m_portParam.m_comPortFlowControl);
                if (!com.IsOpened()) {
                    showMessage(activity.getString(R.string.runnable_open_com_device_failed) + m_portParam.m_comPortDevicePath);
                    return false;
                }
                io = com;
                showMessage(activity.getString(R.string.runnable_open_com_device_success) + m_portParam.m_comPortDevicePath);

            } else if (m_portParam.m_portType.compareTo(PortParam.PortType_USB) == 0) {
                UsbDevice printerUsbDevice = null;

                // The configured printer is matched by vendor and product id, and the first listed
                // device with both ids equal is used.
                List<UsbDevice> usbDeviceList = DSUSBPrinterDiscover.GetUsbPrinterAndPL2303DeviceList(activity);
                for (int i = 0; i < usbDeviceList.size(); i++) {
                    if (usbDeviceList.get(i).getVendorId() == m_portParam.m_usbPortVendorId
                            && usbDeviceList.get(i).getProductId() == m_portParam.m_usbPortProductId) {
                        printerUsbDevice = usbDeviceList.get(i);
                        break;
                    }
                }

                if (printerUsbDevice == null) {
                    showMessage(R.string.runnable_not_found_usb_printer);
                    return false;
                }

                // When permission is missing it is requested, and Open is tried immediately
                // afterwards; if that open fails, the step reports a USB connect failure.
                if (!DSUSBClientIO.CheckUsbDevicePermission(printerUsbDevice, activity)) {
                    DSUSBClientIO.RequestUsbDevicePermission(printerUsbDevice, activity);
                }

                showMessage(R.string.runnable_connecting_usb_printer);
                usb.Open(printerUsbDevice, activity);
                if (!usb.IsOpened()) {
                    showMessage(R.string.runnable_connect_usb_printer_failed);
                    return false;
                }
                io = usb;
                showMessage(R.string.runnable_connect_usb_printer_success);


            } else if (m_portParam.m_portType.compareTo(PortParam.PortType_NET) == 0) {
                showMessage(activity.getString(R.string.runnable_connecting_net_printer) + m_portParam.m_netPortIPAddress);
                // Only the IP address comes from the settings; the other two arguments are fixed
                // here.
                tcp.Open(m_portParam.m_netPortIPAddress, 9100, 5000);
                if (!tcp.IsOpened()) {
                    showMessage(activity.getString(R.string.runnable_connect_net_printer_failed) + m_portParam.m_netPortIPAddress);
                    return false;
                }
                io = tcp;
                showMessage(activity.getString(R.string.runnable_connect_net_printer_success) + m_portParam.m_netPortIPAddress);

            } else if (m_portParam.m_portType.compareTo(PortParam.PortType_BTSPP) == 0) {
                showMessage(activity.getString(R.string.runnable_connecting_bluetooth_printer) + m_portParam.m_btsppPortBluetoothAddress);
                btspp.Open(m_portParam.m_btsppPortBluetoothAddress, 5000L);
                if (!btspp.IsOpened()) {
                    showMessage(activity.getString(R.string.runnable_connect_bluetooth_printer_failed) + m_portParam.m_btsppPortBluetoothAddress);
                    return false;
                }
                io = btspp;
                showMessage(activity.getString(R.string.runnable_connect_bluetooth_printer_success) + m_portParam.m_btsppPortBluetoothAddress);

            } else {
                showMessage(R.string.printer_not_selected_please_select_printer_first);
                return false;
            }
        }

        // The receive forwarder is installed on every successful call, including when io was
        // already open.
        if (io.IsOpened()) {
            ioSetReceivedCallback();
        }

        return io.IsOpened();
    }

    private String communicationTestViaIO() {

        // network printers are tested over a separate UDP port
        if (io == tcp) {
            // The response text returned here is what readParam inspects. Both paths pass the
            // values 1000 and 10 through unchanged to CommTest.
            return communicationTestViaUDP("", 1000, 10);
        }

        return communicationTest("", io, 1000, 10);
    }

    private boolean sendParamSettingData() {
        if (m_paramData == null || m_paramData.length == 0) {
            showMessage(R.string.runnable_null_param_data);
            return false;
        }

        return writeData("", io, m_paramData);
    }

    /**
     * m_paramData is sent only after the port is open and a communication test returned a
     * response; the response content is not checked here.
     */
    private boolean setParam() {
        if (!openPortIfNotOpened()) return false;

        String commTestResponse = communicationTestViaIO();
        if (commTestResponse == null) return false;

        if (!sendParamSettingData()) return false;

        return true;
    }

    private boolean readParam() {
        if (!openPortIfNotOpened()) return false;

        String commTestResponse = communicationTestViaIO();
        if (commTestResponse == null) return false;

        // The communication test response also says whether parameters can be read; if they
        // cannot, the raw response is shown with the failure.
        if (!DSCommProto.GetParamReadableFromCommTestResponse(commTestResponse)) {
            showMessage(activity.getString(R.string.runnable_param_not_readable) + "\n" + commTestResponse);
            return false;
        }

        showMessage(R.string.runnable_reading_param);
        // A null result from the reader is the only failure signal checked here.
        byte[] param = DSParamReader.ReadAllParametersByteArray(io, 2000);
        if (param == null) {
            showMessage(R.string.runnable_read_param_failed);
            return false;
        }
        showMessage(R.string.runnable_read_param_success);

        showMessage(R.string.runnable_analyzing_param);

        String paramString;
        // Chinese locales get the sectioned description format and all others the plain string
        // form; either way, a null or empty result counts as an analysis failure.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            paramString = DSParamAnalyzer.ParamUtils.ParametersByteArrayToSectionDescValueString(param);
        } else {
            paramString = DSParamAnalyzer.ParamUtils.ParametersByteArrayToString(param);
        }

        if (paramString == null || paramString.isEmpty()) {
            showMessage(R.string.runnable_analyze_param_failed);
            return false;
        }
        showMessage(R.string.runnable_analyze_param_success);

        showMessage(activity.getString(R.string.runnable_readed_param) + ":\n" + paramString);
        return true;
    }

    private boolean sendData() {
        if (!openPortIfNotOpened()) return false;

        if (m_dataToSend == null || m_dataToSend.length == 0) {
            showMessage(R.string.runnable_null_data_to_send);
            return false;
        }

        return writeData("", io, m_dataToSend);
    }

    private boolean queryRTStatus() {
        if (!openPortIfNotOpened()) return false;

        // Only the null check decides success; the status bytes themselves are shown inside the
        // helper.
        return queryRTStatus("", io, 1000, 3) != null;
    }

    private boolean queryPrintResult() {
        if (!openPortIfNotOpened()) return false;

        return queryPrintResult("", io, 10000);
    }

    private boolean studyLabelSensor() {
        if (!openPortIfNotOpened()) return false;

        // m_dataToSend is used as the command bytes here, so callers must set it for this step
        // just as for sendData.
        return studyLabelSensor("", io, m_dataToSend);
    }

    private String communicationTest(String prefix, DSIOCommonInterface dSIOCommon, int ms, int ntry) {
        showMessage(prefix + activity.getString(R.string.runnable_testing_communication));
        String param = DSCommProto.CommTest(dSIOCommon, ms, ntry);
        if (param == null) {
            showMessage(prefix + activity.getString(R.string.runnable_test_communication_failed));
            return null;
        }
        showMessage(prefix + activity.getString(R.string.runnable_test_communication_success) + "\n" + param);
        return param;
    }

    private String communicationTestViaUDP(String prefix, int ms, int ntry) {

        showMessage(prefix + activity.getString(R.string.runnable_opening_udp_port) + m_portParam.m_netPortIPAddress);
        // The UDP port is opened for each test and closed right after it, whatever the result.
        if (!udp.Open("0.0.0.0", 0, m_portParam.m_netPortIPAddress, 5100)) {
            showMessage(prefix + activity.getString(R.string.runnable_open_udp_port_failed) + m_portParam.m_netPortIPAddress);
            return null;
        }
        showMessage(prefix + activity.getString(R.string.runnable_open_udp_port_success) + m_portParam.m_netPortIPAddress);

        String param = communicationTest(prefix, udp, ms, ntry);

        udp.Close();

        return param;
    }

    private boolean writeData(String prefix, DSIOCommonInterface dSIOCommon, byte[] data) {
        if (data == null || data.length == 0) {
            showMessage(prefix + activity.getString(R.string.runnable_data_is_empty));
            return false;
        }

        showMessage(prefix + activity.getString(R.string.runnable_sending_data));

        // A single Write call must accept the whole array; any shorter count, e.g. 10 of 12 bytes,
        // is reported as a failed send.
        int sent = dSIOCommon.Write(data, 0, data.length);

        if (sent != data.length) {
            showMessage(prefix + activity.getString(R.string.runnable_send_data_failed));
            return false;
        }

        showMessage(prefix + activity.getString(R.string.runnable_send_data_success));
        return true;
    }

    private byte[] queryRTStatus(String prefix, DSIOCommonInterface dSIOCommon, int ms, int ntry) {
        showMessage(prefix + activity.getString(R.string.runnable_quering_rtstatus));
        byte[] rtstatus = DSPos.QueryRTStatus(dSIOCommon, ms, ntry);
        // Exactly four status bytes are expected; a null or differently sized reply is a failure.
        if (rtstatus == null || rtstatus.length != 4) {
            showMessage(prefix + activity.getString(R.string.runnable_query_rtstatus_failed));
            return null;
        }
        // Each byte is printed as two uppercase hex digits, so the bytes {0x12, 0, 0, -1} become
        // "12 00 00 FF".
        String strresult = String.format(Locale.CHINA, "%02X %02X %02X %02X", rtstatus[0], rtstatus[1], rtstatus[2], rtstatus[3]);
        showMessage(prefix + activity.getString(R.string.runnable_query_rtstatus_success) + "\n" + strresult);
        return rtstatus;
    }

    private boolean queryPrintResult(String prefix, DSIOCommonInterface dSIOCommon, int ms) {
        showMessage(prefix + activity.getString(R.string.runnable_quering));
        // The id passed to the query cycles through the last decimal digit: the first query sends
        // 1, the tenth 0 and the eleventh 1 again.
        m_ticketID++;
        boolean printSuccess = DSPos.QueryPrintResult(dSIOCommon, m_ticketID % 10, ms);
        showMessage(prefix + activity.getString(printSuccess ? R.string.runnable_print_success : R.string.runnable_print_failed));

        return printSuccess;
    }

    private boolean studyLabelSensor(String prefix, DSIOCommonInterface dSIOCommon, byte[] data) {
        // The study starts by writing the caller's command bytes. The result is then read back as
        // text, and null means the read failed.
        if (!writeData(prefix, dSIOCommon, data)) {
            return false;
        }

        showMessage(prefix + activity.getString(R.string.runnable_reading));
        String param = DSSet.Setting_Label_ReadStudyLabelStrengthResult(dSIOCommon);

        if (param == null) {
            showMessage(prefix + activity.getString(R.string.runnable_read_failed));
            return false;
        }

        showMessage(prefix + activity.getString(R.string.runnable_read_success) + "\n" + param);
        return true;
    }

    /**
     * Instance counter, starting at the int default of 0, advanced once per print result query and
     * kept across tasks.
     */
    private int m_ticketID;
}
