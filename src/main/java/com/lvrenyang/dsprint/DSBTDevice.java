package com.lvrenyang.dsprint;

import java.util.List;

/**
 * A Bluetooth device seen by a discover, as it was reported at that moment.
 */
public class DSBTDevice {
    public String bluetoothName;
    public String bluetoothAddress;
    /**
     * Class of device: the service bits and the device class bits, e.g. 0x020680.
     */
    public int bluetoothClass;
    /**
     * Signal strength in dBm, 0 when the scan gave none.
     */
    public int bluetoothRssi;
    /**
     * The kind of device, passed through as given (DSBTDiscover gives 0).
     */
    public int bluetoothDeviceType;

    public DSBTDevice(String name, String address, int classOfDevice, int rssi, int deviceType) {
        this.bluetoothName = name;
        this.bluetoothAddress = address;
        this.bluetoothClass = classOfDevice;
        this.bluetoothRssi = rssi;
        this.bluetoothDeviceType = deviceType;
    }

    /**
     * The index of the first device in list with this exact address, or -1 when there is none.
     */
    public static int indexOfPrinterByAddress(List<? extends DSBTDevice> list, String address) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).bluetoothAddress.equals(address)) {
                return i;
            }
        }
        return -1;
    }
}
