/*
 * Renders discovered Bluetooth printers as list rows, one per element of the list passed in at
 * construction. Each row shows the device name with its RSSI and class code, plus the device
 * address underneath. The adapter keeps a reference to the caller's list rather than a copy, so
 * the caller mutates that list and calls notifyDataSetChanged to refresh the rows.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratatix.tools.printertest.R;
import com.lvrenyang.dsprint.DSBTDevice;

import java.util.List;
import java.util.Locale;

public class DSBTDeviceListAdapter extends BaseAdapter {

    private Activity activity;
    private List<DSBTDevice> deviceList;

    public DSBTDeviceListAdapter(Activity activity, List<DSBTDevice> deviceList) {
        this.activity = activity;
        this.deviceList = deviceList;
    }

    @Override
    public int getCount() {
        // A null list is shown as zero rows, so getItem and getView are not reached with it.
        return this.deviceList == null ? 0 : this.deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call from the item layout, and convertView is not reused.
        View view = LayoutInflater.from(this.activity).inflate(R.layout.printer_device_list_item, null);
        if(view != null)
        {
            TextView tvPrinterDeviceName = view.findViewById(R.id.tvPrinterDeviceName);
            TextView tvPrinterDeviceAddress = view.findViewById(R.id.tvPrinterDeviceAddress);

            DSBTDevice device = this.deviceList.get(position);
            // Signed RSSI and the class code as six uppercase hex digits are appended to the name,
            // e.g. name "P1", RSSI -60, class 0x1F00 gives "P1(RSSI:-60,TYPE:001F00)".
            String printerDeviceName = device.bluetoothName + String.format(Locale.CHINA, "(RSSI:%d,TYPE:%06X)", device.bluetoothRssi, device.bluetoothClass);
            String printerAddress = device.bluetoothAddress;
            if(printerDeviceName != null) tvPrinterDeviceName.setText(printerDeviceName);
            if(printerAddress != null) tvPrinterDeviceAddress.setText(printerAddress);
        }
        return view;
    }
}
