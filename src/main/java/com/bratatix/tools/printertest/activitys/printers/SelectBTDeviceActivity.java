/*
 * Runs a Bluetooth printer scan through DSBTDiscover and saves the printer the user taps as the
 * selected printer port. onCreate binds the shared device list to the adapter, reads an optional
 * device type from the launching intent and starts a scan right away. Discovery callbacks are
 * posted to the UI thread, where found devices are merged into the list by address and the buttons
 * and progress bar are toggled as the scan thread starts and ends. Tapping a row writes the
 * device's address and the stored device type into the saved port settings and closes the screen,
 * and onDestroy stops any scan still running.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.settings.AppSettings;
import com.lvrenyang.dsprint.DSBTDevice;
import com.lvrenyang.dsprint.DSBTDiscover;

import java.util.ArrayList;
import java.util.List;

public class SelectBTDeviceActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Intent extra key for an int device type, which is copied into the saved port settings when a
     * device is picked.
     */
    public static final String EXTRA_DeviceType = "EXTRA_DeviceType";

    private Button btnSearchPrinter;
    private Button btnStopSearch;
    private ProgressBar progressBarSearchStatus;
    private ListView listViewPrinterDevice;

    private DSBTDiscover printerDiscover;
    /**
     * The adapter holds this same list instance, so every change here must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private List<DSBTDevice> printerDeviceList = new ArrayList<>();
    private DSBTDeviceListAdapter printerDeviceListAdapter;

    /**
     * Stays 0 when the launching intent has no device type extra.
     */
    private int m_deviceType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_printer_activity_layout);

        btnSearchPrinter = findViewById(R.id.btnSearchPrinter);
        btnStopSearch = findViewById(R.id.btnStopSearch);
        progressBarSearchStatus = findViewById(R.id.progressBarSearchStatus);
        listViewPrinterDevice = findViewById(R.id.listViewPrinterDevice);

        printerDeviceListAdapter = new DSBTDeviceListAdapter(this, printerDeviceList);
        listViewPrinterDevice.setAdapter(printerDeviceListAdapter);
        listViewPrinterDevice.setOnItemClickListener(this);
        btnSearchPrinter.setOnClickListener(this);
        btnStopSearch.setOnClickListener(this);
        printerDiscover = new DSBTDiscover(this);
        Intent intent = getIntent();
        if(intent.hasExtra(EXTRA_DeviceType))
        {
            m_deviceType = intent.getIntExtra(EXTRA_DeviceType, m_deviceType);
        }
        startSearchPrinter();
    }

    @Override
    protected void onDestroy() {
        // The scan is stopped before teardown so its callbacks stop posting updates for this
        // screen.
        stopSearchPrinter();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v == btnSearchPrinter) startSearchPrinter();
        else if(v == btnStopSearch) stopSearchPrinter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes printerDeviceList directly because the adapter shows that list in
        // order.
        DSBTDevice printerDevice = printerDeviceList.get(position);

        PortParam selected_printer = new PortParam();
        // Existing saved settings are loaded first so fields this screen does not set keep their
        // stored values.
        AppSettings.loadSelecedPrinterPortParam(this, selected_printer);
        selected_printer.m_portType = PortParam.PortType_BTDEVICE;
        selected_printer.m_btdevicePortBluetoothAddress = printerDevice.bluetoothAddress;
        selected_printer.m_btdevicePortDeviceType = m_deviceType;
        AppSettings.saveSelectedPrinterPortParam(this, selected_printer);

        finish();
    }

    private void startSearchPrinter()
    {
        // A repeat press while scanning is ignored, which keeps the list from being cleared in the
        // middle of a scan.
        if(printerDiscover.isDiscovering())
        {
            return;
        }
        // Listeners are set again on each start, before startDiscover, so the first callbacks
        // already have a handler.
        printerDiscover.setOnPrinterDiscoveredListener(new DSBTDiscover.OnPrinterDiscoveredListener() {
            @Override
            public void onPrinterDiscovered(DSBTDevice printerDevice) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Entries are keyed by address: -1 means a new device is appended, and
                        // otherwise the device found again replaces its old entry, which lets a
                        // fresh RSSI show in the same row.
                        int index = DSBTDevice.indexOfPrinterByAddress(printerDeviceList, printerDevice.bluetoothAddress);
                        if(index == -1) {
                            printerDeviceList.add(printerDevice);
                        }else {
                            printerDeviceList.set(index, printerDevice);
                        }
                        printerDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        printerDiscover.setOnPrinterDiscoverThreadListener(new DSBTDiscover.OnPrinterDiscoverThreadListener() {
            @Override
            public void onPrinterDiscoverThreadStarted() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        btnSearchPrinter.setVisibility(View.GONE);
                        btnStopSearch.setVisibility(View.VISIBLE);
                        progressBarSearchStatus.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onPrinterDiscoverThreadFinished() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        btnSearchPrinter.setVisibility(View.VISIBLE);
                        btnStopSearch.setVisibility(View.GONE);
                        progressBarSearchStatus.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        // Results from an earlier scan are cleared before the new scan starts.
        printerDeviceList.clear();
        printerDeviceListAdapter.notifyDataSetChanged();
        printerDiscover.startDiscover();
    }
    private void stopSearchPrinter()
    {
        printerDiscover.stopDiscover();
    }
}
