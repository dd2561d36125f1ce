package com.lvrenyang.dsprint;

/**
 * A Bluetooth printer reached over the serial port profile. It is a DSBTDevice under the name the
 * SPP screens use.
 */
public class DSBTSPPPrinterDevice extends DSBTDevice {

    public DSBTSPPPrinterDevice(DSBTDevice device) {
        super(device.bluetoothName, device.bluetoothAddress, device.bluetoothClass, device.bluetoothRssi,
                device.bluetoothDeviceType);
    }
}
