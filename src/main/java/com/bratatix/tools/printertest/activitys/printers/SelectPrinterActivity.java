/*
 * Main screen: shows the saved printer port, opens one of four port-selection activities, and
 * sends output to the printer through PrintUtils. onResume reloads the saved port parameters, so
 * the label shows a choice made in a selection activity once that activity finishes and this one
 * resumes. PrintUtils is set up in onCreate with this activity and tvInfo, and its thread is
 * stopped in onDestroy.
 */
package com.bratatix.tools.printertest.activitys.printers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.activitys.tests.TestMenuActivity;
import com.bratatix.tools.printertest.settings.AppSettings;

/*
    This activity is used to select printer's port.
 */
public class SelectPrinterActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SelectPrinterActivity";

    private Button buttonSelectCOMPrinter;
    private Button buttonSelectUSBPrinter;
    private Button buttonSelectNETPrinter;
    private Button buttonSelectBTSPPPrinter;
    private TextView tvPort;
    private Button buttonPrintSelfTestPage;
    private Button buttonReadPrinterParam;
    private Button buttonEnterPrinterTest;
    /**
     * Passed to PrintUtils in onCreate; this activity never writes to it itself.
     */
    private TextView tvInfo;

    //region Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_printer_activity_layout);

        buttonSelectCOMPrinter = findViewById(R.id.buttonSelectCOMPrinter);
        buttonSelectUSBPrinter =  findViewById(R.id.buttonSelectUSBPrinter);
        buttonSelectNETPrinter =  findViewById(R.id.buttonSelectNETPrinter);
        buttonSelectBTSPPPrinter =  findViewById(R.id.buttonSelectBTSPPPrinter);
        tvPort = findViewById(R.id.tvPort);
        buttonPrintSelfTestPage = findViewById(R.id.buttonPrintSelfTestPage);
        buttonReadPrinterParam = findViewById(R.id.buttonReadPrinterParam);
        buttonEnterPrinterTest = findViewById(R.id.buttonEnterPrinterTest);
        tvInfo = findViewById(R.id.tvInfo);

        buttonSelectCOMPrinter.setOnClickListener(this);
        buttonSelectUSBPrinter.setOnClickListener(this);
        buttonSelectNETPrinter.setOnClickListener(this);
        buttonSelectBTSPPPrinter.setOnClickListener(this);
        buttonPrintSelfTestPage.setOnClickListener(this);
        buttonReadPrinterParam.setOnClickListener(this);
        buttonEnterPrinterTest.setOnClickListener(this);

        // Any failure while reading the package info is printed, and the title keeps its default.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            setTitle(getString(R.string.app_name)+"-"+packageInfo.versionName);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // This runs after the views are found, since tvInfo is handed to PrintUtils on the next
        // line.
        PrintUtils.initPrintRunnable(this);
        PrintUtils.addTextViewInfo(tvInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopThread runs after super.onDestroy, so PrintUtils' thread ends when this screen is
        // destroyed.
        PrintUtils.stopThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only after creation, so coming back from a selection screen
        // refreshes tvPort.
        loadSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onClick(View v) {
        if(v == buttonSelectCOMPrinter){
            // Each of the four port buttons calls PrintUtils.closePort before starting its
            // selection activity; the test menu button does not.
            PrintUtils.closePort();
            startActivity(new Intent(this, SelectCOMPrinterActivity.class));
        }else if(v == buttonSelectUSBPrinter){
            PrintUtils.closePort();
            startActivity(new Intent(this, SelectUSBPrinterActivity.class));
        }else if(v == buttonSelectNETPrinter){
            PrintUtils.closePort();
            startActivity(new Intent(this, SelectNETPrinterActivity.class));
        }else if(v == buttonSelectBTSPPPrinter){
            PrintUtils.closePort();
            startActivity(new Intent(this, SelectBTSPPPrinterActivity.class));
        }else if(v == buttonPrintSelfTestPage){
            PrintUtils.sendData(this, new byte[]{0x12,0x54});
        }else if(v == buttonReadPrinterParam){
            PrintUtils.readParam(this);
        }else if(v == buttonEnterPrinterTest){
            startActivity(new Intent(this, TestMenuActivity.class));
        }
    }

    //endregion

    private void loadSettings(){
        loadPortSettings();
    }
    private void loadPortSettings(){
        PortParam portParam = new PortParam();
        AppSettings.loadSelecedPrinterPortParam(this,portParam);
        // A null or empty port type counts as no printer selected yet.
        if(portParam.m_portType==null || portParam.m_portType.isEmpty()) {
            String portInfo = getString(R.string.printer_not_selected_please_select_printer_first);
            tvPort.setText(portInfo);
        }else{
            // Otherwise the label shows the localized heading, a colon and a line break, then
            // PortParam's own text form.
            String portInfo = getString(R.string.selected_printer)+":\n"+portParam.toString();
            tvPort.setText(portInfo);
        }
    }

}
