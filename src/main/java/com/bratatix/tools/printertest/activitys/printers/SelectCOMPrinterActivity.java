/*
 * Shows the serial device paths found on the system, plus baud rate and flow control choices,
 * preselected from the saved port settings; the confirm button saves the choices as a COM port and
 * closes. enumCom must run before loadSettings, since loadSettings can only select a saved path
 * among the entries enumCom put in the spinner.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.settings.AppSettings;
import com.lvrenyang.dsserialport.DSSerialPortFinder;

public class SelectCOMPrinterActivity extends AppCompatActivity implements View.OnClickListener {
    private Spinner spinnerComDevicePath;
    private Spinner spinnerComBaudrate;
    private Spinner spinnerComFlowControl;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_com_printer_activity_layout);

        spinnerComDevicePath = findViewById(R.id.spinnerComDevicePath);
        spinnerComBaudrate = findViewById(R.id.spinnerComBaudrate);
        spinnerComFlowControl = findViewById(R.id.spinnerComFlowControl);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        enumCom();
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == btnConfirm) {
            saveSettings();
            finish();
        }
    }

    private void enumCom(){
        String[] comDevicePathList = new DSSerialPortFinder().getAllDevicesPath();
        spinnerComDevicePath.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1,comDevicePathList));
        // Position 0 is selected first so that a device is still selected when the saved path
        // matches none of the entries.
        spinnerComDevicePath.setSelection(0);
    }
    private void loadSettings(){
        PortParam portParam = new PortParam();
        AppSettings.loadSelecedPrinterPortParam(this,portParam);

        // The entry equal to the saved path is selected, and with no match position 0 stays
        // selected.
        for(int i=0;i<spinnerComDevicePath.getCount();i++){
            String s = spinnerComDevicePath.getItemAtPosition(i).toString();
            if(s.equals(portParam.m_comPortDevicePath)){
                spinnerComDevicePath.setSelection(i);
                break;
            }
        }
        for(int i=0; i<spinnerComBaudrate.getCount();i++){
            String s = spinnerComBaudrate.getItemAtPosition(i).toString();
            // Each baud rate entry is parsed as an int, so every entry must be plain digits or
            // parseInt throws NumberFormatException; if no rate matches, the current selection
            // stays.
            int baudrate = Integer.parseInt(s);
            if(baudrate == portParam.m_comPortBaudrate){
                spinnerComBaudrate.setSelection(i);
                break;
            }
        }
        // The saved flow control value is used as a spinner position, matching saveSettings, which
        // stores the selected position.
        spinnerComFlowControl.setSelection(portParam.m_comPortFlowControl);
    }
    private void saveSettings(){
        PortParam portParam = new PortParam();
        // Loading first keeps the fields of other port types as loaded, so only the port type and
        // the COM fields change.
        AppSettings.loadSelecedPrinterPortParam(this,portParam);

        portParam.m_portType = PortParam.PortType_COM;
        // String concatenation turns the selected item into text; a null selection, as when no
        // device paths are listed, becomes the text "null".
        portParam.m_comPortDevicePath = ""+spinnerComDevicePath.getSelectedItem();
        portParam.m_comPortBaudrate = Integer.parseInt(spinnerComBaudrate.getSelectedItem().toString());
        portParam.m_comPortFlowControl = spinnerComFlowControl.getSelectedItemPosition();

        AppSettings.saveSelectedPrinterPortParam(this,portParam);
    }
}
