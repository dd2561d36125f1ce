/*
 * Lists the USB printers returned by DSUSBPrinterDiscover when the screen opens or the search
 * button is pressed, and on a tap saves the chosen device's vendor and product ids as the selected
 * port, then closes. The device list comes back as the return value of one call, so no callbacks,
 * threads or stop handling are involved.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.settings.AppSettings;
import com.lvrenyang.dsprint.DSUSBPrinterDevice;
import com.lvrenyang.dsprint.DSUSBPrinterDiscover;

import java.util.ArrayList;
import java.util.List;

public class SelectUSBPrinterActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Button btnSearchPrinter;
    private Button btnStopSearch;
    private ProgressBar progressBarSearchStatus;
    private ListView listViewPrinterDevice;
    /**
     * Backing list handed to the adapter; searchPrinter replaces its whole content each time.
     */
    private List<DSUSBPrinterDevice> printerDeviceList= new ArrayList<DSUSBPrinterDevice>();
    private DSUSBPrinterDeviceListAdapter printerDeviceListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_printer_activity_layout);

        btnSearchPrinter = findViewById(R.id.btnSearchPrinter);
        btnStopSearch = findViewById(R.id.btnStopSearch);
        progressBarSearchStatus = findViewById(R.id.progressBarSearchStatus);
        listViewPrinterDevice = findViewById(R.id.listViewPrinterDevice);
        printerDeviceListAdapter = new DSUSBPrinterDeviceListAdapter(this,this.printerDeviceList);
        listViewPrinterDevice.setAdapter(printerDeviceListAdapter);
        listViewPrinterDevice.setOnItemClickListener(this);
        btnSearchPrinter.setOnClickListener(this);
        btnStopSearch.setOnClickListener(this);

        searchPrinter();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // btnStopSearch is also wired to this listener, but a click on it matches no branch and
        // has no effect.
        if (v == btnSearchPrinter) {
            searchPrinter();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes printerDeviceList directly, so the list must be the one the adapter
        // is showing when the click arrives.
        DSUSBPrinterDevice targetPrinterDevice = printerDeviceList.get(position);
        PortParam portParam = new PortParam();
        // Loading first means only the port type and the two USB ids are overwritten before
        // saving.
        AppSettings.loadSelecedPrinterPortParam(this,portParam);
        portParam.m_portType = PortParam.PortType_USB;
        portParam.m_usbPortVendorId = targetPrinterDevice.usbVendorId;
        portParam.m_usbPortProductId = targetPrinterDevice.usbProductId;
        AppSettings.saveSelectedPrinterPortParam(this,portParam);
        finish();
    }

    private void searchPrinter(){
        // Any failure while listing devices is shown as a toast, and the list, by then maybe
        // cleared, is shown as it stands.
        try {
            // Clearing before addAll replaces the earlier results instead of adding to them, so
            // pressing search twice does not duplicate entries.
            printerDeviceList.clear();
            printerDeviceList.addAll(DSUSBPrinterDiscover.GetDSUSBPrinterDeviceList(this));
            printerDeviceListAdapter.notifyDataSetChanged();
        } catch (Throwable e) {
            printerDeviceListAdapter.notifyDataSetChanged();
            e.printStackTrace();
            Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
        }
    }
}
