/*
 * Lets the user pick a network printer from a list that grows as discovery reports devices, then
 * saves that device's IP address as the selected port and closes. onCreate starts discovery, the
 * two buttons restart or stop it, and onDestroy stops it. Each discovery callback is run on the UI
 * thread, where it either updates printerDeviceList, which backs the adapter, or toggles the
 * search and stop buttons and the progress bar.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.settings.AppSettings;
import com.lvrenyang.dsprint.DSNETPrinterDevice;
import com.lvrenyang.dsprint.DSNETPrinterDiscover;

import java.util.ArrayList;
import java.util.List;

public class SelectNETPrinterActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Button btnSearchPrinter;
    private Button btnStopSearch;
    private ProgressBar progressBarSearchStatus;
    private ListView listViewPrinterDevice;
    /**
     * Filled only from the UI thread by the discovery callback; entries are unique by IP address
     * because a repeated address replaces the old entry.
     */
    private List<DSNETPrinterDevice> printerDeviceList= new ArrayList<DSNETPrinterDevice>();
    private DSNETPrinterDeviceListAdapter printerDeviceListAdapter;
    private DSNETPrinterDiscover printerDiscover;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_printer_activity_layout);

        btnSearchPrinter = findViewById(R.id.btnSearchPrinter);
        btnStopSearch = findViewById(R.id.btnStopSearch);
        progressBarSearchStatus = findViewById(R.id.progressBarSearchStatus);
        listViewPrinterDevice = findViewById(R.id.listViewPrinterDevice);
        printerDeviceListAdapter = new DSNETPrinterDeviceListAdapter(this,this.printerDeviceList);
        listViewPrinterDevice.setAdapter(printerDeviceListAdapter);
        listViewPrinterDevice.setOnItemClickListener(this);
        btnSearchPrinter.setOnClickListener(this);
        btnStopSearch.setOnClickListener(this);

        printerDiscover = new DSNETPrinterDiscover(this);

        startSearchPrinter();
    }

    @Override
    protected void onDestroy()
    {
        stopSearchPrinter();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == btnSearchPrinter) {
            startSearchPrinter();
        } else if (v == btnStopSearch) {
            stopSearchPrinter();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position from the click indexes printerDeviceList directly, the same list the
        // adapter was given.
        DSNETPrinterDevice targetPrinterDevice = printerDeviceList.get(position);
        PortParam portParam = new PortParam();
        // The saved parameters are loaded before the type and IP address are set, so the fields
        // for other port types are written back as loaded.
        AppSettings.loadSelecedPrinterPortParam(this,portParam);
        portParam.m_portType = PortParam.PortType_NET;
        portParam.m_netPortIPAddress = targetPrinterDevice.ipAddress;
        AppSettings.saveSelectedPrinterPortParam(this,portParam);
        finish();
    }

    private void startSearchPrinter(){
        // Returning here when discovery is already running keeps the current listeners and the
        // devices found so far.
        if(printerDiscover.isDiscovering())
        {
            return;
        }
        printerDiscover.setOnPrinterDiscoveredListener(new DSNETPrinterDiscover.OnPrinterDiscoveredListener() {
            @Override
            public void onPrinterDiscovered(final DSNETPrinterDevice printerDevice) {
                // The list and adapter are touched only inside runOnUiThread, since adapter
                // notifications and view changes belong on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int index = DSNETPrinterDevice.indexOfPrinterByIPAddress(printerDeviceList,printerDevice.ipAddress);
                        // An index of -1 means an unseen IP address, which is appended; a known
                        // address overwrites its entry, e.g. a printer found again at index 0
                        // replaces entry 0 and the count stays the same.
                        if(index==-1){
                            printerDeviceList.add(printerDevice);
                        }else{
                            printerDeviceList.set(index,printerDevice);
                        }
                        printerDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        printerDiscover.setOnPrinterDiscoverThreadListener(new DSNETPrinterDiscover.OnPrinterDiscoverThreadListener() {
            @Override
            public void onPrinterDiscoverThreadStarted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // During discovery the search button is hidden and the stop button and
                        // progress bar are shown; the finished callback restores the idle state.
                        btnSearchPrinter.setVisibility(View.GONE);
                        btnStopSearch.setVisibility(View.VISIBLE);
                        progressBarSearchStatus.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onPrinterDiscoverThreadFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSearchPrinter.setVisibility(View.VISIBLE);
                        btnStopSearch.setVisibility(View.GONE);
                        progressBarSearchStatus.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        // Clearing and refreshing before startDiscover means each search begins from an empty
        // list.
        printerDeviceList.clear();
        printerDeviceListAdapter.notifyDataSetChanged();
        printerDiscover.startDiscover();
    }
    private void stopSearchPrinter()
    {
        printerDiscover.stopDiscover();
    }
}
