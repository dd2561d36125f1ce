package com.lvrenyang.dsprint;

import android.content.Context;

/**
 * The Bluetooth discover under the name the SPP screens use: it finds the same devices as
 * DSBTDiscover and reports each as a DSBTSPPPrinterDevice. The thread listener is DSBTDiscover's.
 */
public class DSBTSPPPrinterDiscover extends DSBTDiscover {

    public DSBTSPPPrinterDiscover(Context context) {
        super(context);
    }

    public interface OnPrinterDiscoveredListener {
        void onPrinterDiscovered(DSBTSPPPrinterDevice dsbtsppPrinterDevice);
    }

    /**
     * Hands the listener on to DSBTDiscover, wrapping each device it finds.
     */
    public void setOnPrinterDiscoveredListener(final OnPrinterDiscoveredListener onPrinterDiscoveredListener) {
        super.setOnPrinterDiscoveredListener(new DSBTDiscover.OnPrinterDiscoveredListener() {
            @Override
            public void onPrinterDiscovered(DSBTDevice dsbtDevice) {
                onPrinterDiscoveredListener.onPrinterDiscovered(new DSBTSPPPrinterDevice(dsbtDevice));
            }
        });
    }
}
