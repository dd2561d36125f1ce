/*
 * Feeds a list view with USB printer devices, one row per device, showing the USB product name
 * above the vendor and product id text from getVidPidString. It shares the row layout with the
 * Bluetooth and network adapters and holds the caller's list by reference.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.tools.printertest.R;
import com.lvrenyang.dsprint.DSUSBPrinterDevice;

import java.util.List;

public class DSUSBPrinterDeviceListAdapter extends BaseAdapter {
    private Activity activity = null;
    private List<DSUSBPrinterDevice> printerDeviceList = null;

    public DSUSBPrinterDeviceListAdapter(Activity activity, List<DSUSBPrinterDevice> printerDeviceList) {
        this.activity = activity;
        this.printerDeviceList = printerDeviceList;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows.
        return printerDeviceList == null ? 0 : printerDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return printerDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified by position alone, so an id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = LayoutInflater.from(activity).inflate(R.layout.printer_device_list_item, null);
        if (v != null) {
            TextView tvDeviceName = v.findViewById(R.id.tvPrinterDeviceName);
            TextView tvDeviceAddress = v.findViewById(R.id.tvPrinterDeviceAddress);
            DSUSBPrinterDevice device = printerDeviceList.get(position);
            String deviceName = device.usbProductName;
            String deviceAddress = device.getVidPidString();
            // Each field is set only when it is non-null; otherwise the row keeps the layout's
            // default text.
            if (deviceName != null) {
                tvDeviceName.setText(deviceName);
            }
            if (deviceAddress != null) {
                tvDeviceAddress.setText(deviceAddress);
            }
        }
        return v;
    }
}
