package com.lvrenyang.dsprint;

import java.util.Locale;

/**
 * An attached USB printer (or PL2303 adapter), known by its product name and ids.
 */
public class DSUSBPrinterDevice {
    public String usbProductName;
    public int usbVendorId;
    public int usbProductId;

    public DSUSBPrinterDevice(String usbProductName, int usbVendorId, int usbProductId) {
        this.usbProductName = usbProductName;
        this.usbVendorId = usbVendorId;
        this.usbProductId = usbProductId;
    }

    /**
     * Four upper-case hex digits each, e.g. "VID:0x0483,PID:0x5720".
     */
    public String getVidPidString() {
        return String.format(Locale.CHINA, "VID:0x%04X,PID:0x%04X", usbVendorId, usbProductId);
    }
}
