/*
 * Holds the settings of one printer port as public fields. m_portType selects which group of
 * fields applies, and toString renders only that group.
 */
package com.bratatix.tools.printertest.activitys.printers;

import java.util.Locale;

public class PortParam {
    public static String PortType_COM = "COM";
    public static String PortType_USB = "USB";
    public static String PortType_NET = "NET";
    public static String PortType_BTSPP = "BTSPP";
    public static String PortType_BTDEVICE = "BTDEVICE";

    /**
     * Empty by default, so toString returns Unknown until a type is set.
     */
    public String m_portType = "";

    public String m_comPortDevicePath = "";
    public int m_comPortBaudrate = 9600;
    public int m_comPortFlowControl = 0;

    public int m_usbPortVendorId = 0;
    public int m_usbPortProductId = 0;

    public String m_netPortIPAddress = "";

    public String m_btsppPortBluetoothAddress = "";

    public String m_btdevicePortBluetoothAddress = "";
    public int m_btdevicePortDeviceType = 0;

    @Override
    public String toString() {
        if (m_portType.compareTo(PortType_COM) == 0) {
            return m_portType + ": " + m_comPortDevicePath + "," + m_comPortBaudrate + "," + m_comPortFlowControl;
        } else if (m_portType.compareTo(PortType_USB) == 0) {
            // Ids print as four-digit uppercase hex, so vendor 1155 and product 22336 give USB:
            // VID:0x0483,PID:0x5740.
            return m_portType + ": " + String.format(Locale.CHINA, "VID:0x%04X,PID:0x%04X", m_usbPortVendorId, m_usbPortProductId);
        } else if (m_portType.compareTo(PortType_NET) == 0) {
            return m_portType + ": " + m_netPortIPAddress;
        } else if (m_portType.compareTo(PortType_BTSPP) == 0) {
            return m_portType + ": " + m_btsppPortBluetoothAddress;
        } else {
            // Any other type, including BTDEVICE, falls through to here, so toString never prints
            // the BTDEVICE address or device type.
            return "Unknown";
        }
    }
}
