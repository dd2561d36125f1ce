/*
 * An Android screen that prints one barcode. Spinners choose alignment, bar unit width and
 * symbology, and choosing a symbology fills the text box with sample data for it. Print builds a
 * DSPos command sequence into a DSByteArrayListIO: reset, layout settings, the barcode, a paper
 * feed and a final reset. That buffer goes to PrintUtils.sendData, and any error is shown in
 * tvInfo.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.activitys.printers.PrintUtils;
import com.lvrenyang.dsio.DSByteArrayListIO;
import com.lvrenyang.dsprint.DSPos;

public class TestPrintBarcodeActivity extends AppCompatActivity implements View.OnClickListener {
    private Spinner spinnerHorizontalAlignment, spinnerBarcodeUnitWidth, spinnerBarcodeType;
    private EditText editTextBarcodeData;
    private Button buttonPrint;
    private TextView tvInfo;
    /**
     * Parsed to an int at print time, so each entry must stay a plain decimal number.
     */
    private String[] listBarcodeUnitWidth = new String[]{"1", "2", "3", "4", "5", "6",};
    /**
     * The order is used as a numeric offset from 'A' in onClick, and it must match
     * listBarcodeDefaultText index for index.
     */
    private String[] listBarcodeType = new String[]{"UPC-A", "UPC-E", "EAN13", "EAN8", "CODE39", "ITF", "CODEBAR", "CODE93", "CODE128",};
    /**
     * Picked by the type spinner's position, so it needs one entry for each entry of
     * listBarcodeType.
     */
    private String[] listBarcodeDefaultText = new String[]{"12345678901", "123456", "123456789012", "1234567", "39", "25", "A123456A", "93", "NO.123456",};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_print_barcode_activity_layout);
        spinnerHorizontalAlignment = findViewById(R.id.spinnerHorizontalAlignment);
        spinnerBarcodeUnitWidth = findViewById(R.id.spinnerBarcodeUnitWidth);
        spinnerBarcodeType = findViewById(R.id.spinnerBarcodeType);
        editTextBarcodeData = findViewById(R.id.editTextBarcodeData);
        buttonPrint = findViewById(R.id.buttonPrint);
        tvInfo = findViewById(R.id.tvInfo);
        // Position 1 of the alignment spinner becomes the default; its entries come from the
        // layout, not from code here.
        spinnerHorizontalAlignment.setSelection(1);
        spinnerBarcodeUnitWidth.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listBarcodeUnitWidth));
        // Position 1 holds "2", so the default unit width is 2.
        spinnerBarcodeUnitWidth.setSelection(1);
        spinnerBarcodeType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listBarcodeType));
        spinnerBarcodeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Replaces whatever the user typed with the sample for the chosen type.
                editTextBarcodeData.setText(listBarcodeDefaultText[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Position 8 is CODE128, so its sample "NO.123456" appears in the box through the listener
        // above.
        spinnerBarcodeType.setSelection(8);
        buttonPrint.setOnClickListener(this);
        PrintUtils.addTextViewInfo(tvInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrintUtils.removeTextViewInfo(tvInfo);
    }

    @Override
    public void onClick(View v) {
        if (v == buttonPrint) {
            try {
                int alignment = spinnerHorizontalAlignment.getSelectedItemPosition();
                // The selected item is one of the strings in listBarcodeUnitWidth, for example "3"
                // gives 3.
                int unitWidth = Integer.parseInt((String) spinnerBarcodeUnitWidth.getSelectedItem());
                // Position 8 (CODE128) gives 'A' + 8 = 73; position 0 (UPC-A) gives 65.
                int barcodeType = 'A' /*'A'=UPCA取值范围65到73 */ + spinnerBarcodeType.getSelectedItemPosition();
                String barcodeData = editTextBarcodeData.getText().toString();

                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                // Reset comes first so that the settings below are applied on top of a reset, not
                // on top of earlier commands.
                DSPos.Reset(dsByteArrayListIO);
                DSPos.SetAlignment(dsByteArrayListIO, alignment);
                DSPos.SetBarcodeUnitWidth(dsByteArrayListIO, unitWidth);
                DSPos.SetBarcodeHeight(dsByteArrayListIO, 60);
                DSPos.SetBarcodeReadableTextFontType(dsByteArrayListIO, 0);
                DSPos.SetBarcodeReadableTextPosition(dsByteArrayListIO, 2);
                DSPos.PrintBarcode(dsByteArrayListIO, barcodeType, barcodeData);
                // A feed of 0 dots comes first, then 8 * 20 = 160 dots.
                DSPos.FeedDots(dsByteArrayListIO, 0);
                DSPos.FeedDots(dsByteArrayListIO, 8 * 20);//走纸 20mm
                // A second Reset ends the job so the alignment and barcode settings are not left
                // active after this print.
                DSPos.Reset(dsByteArrayListIO);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        }
    }
}
