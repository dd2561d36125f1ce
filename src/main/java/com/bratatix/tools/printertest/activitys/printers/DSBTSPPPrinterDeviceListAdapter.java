/*
 * Feeds a list view with Bluetooth SPP printer devices, one row per device. Each row shows a name
 * line with the signal strength and device class, and an address line below it. The adapter holds
 * the caller's list by reference, so changes to that list show up once the view is refreshed.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.tools.printertest.R;
import com.lvrenyang.dsprint.DSBTSPPPrinterDevice;

import java.util.List;
import java.util.Locale;

public class DSBTSPPPrinterDeviceListAdapter extends BaseAdapter {
    private Activity activity = null;
    private List<DSBTSPPPrinterDevice> printerDeviceList = null;

    public DSBTSPPPrinterDeviceListAdapter(Activity activity, List<DSBTSPPPrinterDevice> printerDeviceList) {
        this.activity = activity;
        this.printerDeviceList = printerDeviceList;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of failing.
        return printerDeviceList == null ? 0 : printerDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return printerDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = LayoutInflater.from(activity).inflate(R.layout.printer_device_list_item, null);
        if (v != null) {
            TextView tvDeviceName = v.findViewById(R.id.tvPrinterDeviceName);
            TextView tvDeviceAddress = v.findViewById(R.id.tvPrinterDeviceAddress);
            DSBTSPPPrinterDevice device = printerDeviceList.get(position);
            // %06X pads the class to six uppercase hex digits, so RSSI -60 and class 0x1F00 give
            // (RSSI:-60,TYPE:001F00). Concatenation turns a null name into the text null, so
            // deviceName is never null.
            String deviceName = device.bluetoothName + String.format(Locale.CHINA, "(RSSI:%d,TYPE:%06X)", device.bluetoothRssi,  device.bluetoothClass);
            String deviceAddress = device.bluetoothAddress;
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
