package com.lvrenyang.dsprint;

import java.util.List;

/**
 * A network printer that answered the discovery probe: the name it gave and the IP it answered
 * from.
 */
public class DSNETPrinterDevice {
    public String networkName;
    public String ipAddress;

    public DSNETPrinterDevice(String networkName, String ipAddress) {
        this.networkName = networkName;
        this.ipAddress = ipAddress;
    }

    /**
     * The index of the first printer in list with this exact IP address, or -1 when there is none.
     */
    public static int indexOfPrinterByIPAddress(List<DSNETPrinterDevice> list, String ipAddress) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).ipAddress.equals(ipAddress)) {
                return i;
            }
        }
        return -1;
    }
}
