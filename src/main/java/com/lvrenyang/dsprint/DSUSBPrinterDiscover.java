package com.lvrenyang.dsprint;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached USB devices a printer can be reached through, in one synchronous pass.
 */
public class DSUSBPrinterDiscover {
    private static final int PL2303_VENDOR_ID = 0x067B;
    private static final int PL2303_PRODUCT_ID = 0x2303;

    /**
     * The attached devices that have a printer-class interface, or are a PL2303 USB-serial
     * adapter.
     */
    public static List<UsbDevice> GetUsbPrinterAndPL2303DeviceList(Context context) {
        List<UsbDevice> list = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (IsPL2303(device) || HasPrinterInterface(device)) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * The same devices as GetUsbPrinterAndPL2303DeviceList. The name is the product name, or the
     * device name (its path) when the device gives none.
     */
    public static List<DSUSBPrinterDevice> GetDSUSBPrinterDeviceList(Context context) {
        List<DSUSBPrinterDevice> list = new ArrayList<>();
        for (UsbDevice device : GetUsbPrinterAndPL2303DeviceList(context)) {
            String name = device.getProductName();
            if (name == null) {
                name = device.getDeviceName();
            }
            list.add(new DSUSBPrinterDevice(name, device.getVendorId(), device.getProductId()));
        }
        return list;
    }

    private static boolean IsPL2303(UsbDevice device) {
        return device.getVendorId() == PL2303_VENDOR_ID && device.getProductId() == PL2303_PRODUCT_ID;
    }

    private static boolean HasPrinterInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }
}
