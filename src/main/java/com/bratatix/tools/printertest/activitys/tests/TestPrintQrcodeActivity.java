/*
 * Prints a QR code built from the chosen alignment, module width, error-correction level and
 * entered text. onCreate fills the width and level spinners from fixed arrays. onClick turns the
 * selections into reset, alignment, width, QR code and feed commands in a byte list and passes it
 * to PrintUtils.sendData, showing any exception in tvInfo.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.os.Bundle;
import android.view.View;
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

public class TestPrintQrcodeActivity extends AppCompatActivity implements View.OnClickListener {

    private Spinner spinnerHorizontalAlignment;
    private Spinner spinnerQrcodeUnitWidth;
    private Spinner spinnerQrcodeECCLevel;
    private EditText editTextQrcodeData;
    private Button buttonPrint;
    private TextView tvInfo;

    /**
     * Item strings are parsed straight into the unit width, so they must stay numeric.
     */
    private String[] listQrcodeUnitWidth = new String[]{"1", "2", "3", "4", "5", "6", "7", "8"};
    private String[] listQrcodeECCLevel = new String[]{"L", "M", "Q", "H"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_print_qrcode_activity_layout);

        spinnerHorizontalAlignment = findViewById(R.id.spinnerHorizontalAlignment);
        spinnerQrcodeUnitWidth = findViewById(R.id.spinnerQrcodeUnitWidth);
        spinnerQrcodeECCLevel = findViewById(R.id.spinnerQrcodeECCLevel);
        editTextQrcodeData = findViewById(R.id.editTextQrcodeData);
        buttonPrint = findViewById(R.id.buttonPrint);
        tvInfo = findViewById(R.id.tvInfo);

        // Position 1 is the default, and the position itself is sent as the alignment value.
        spinnerHorizontalAlignment.setSelection(1);

        spinnerQrcodeUnitWidth.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, listQrcodeUnitWidth));
        // Index 3 selects "4" as the default width.
        spinnerQrcodeUnitWidth.setSelection(3);

        spinnerQrcodeECCLevel.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, listQrcodeECCLevel));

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
                int horizontalAlignment = spinnerHorizontalAlignment.getSelectedItemPosition();
                int qrcodeUnitWidth = Integer.parseInt((String) spinnerQrcodeUnitWidth.getSelectedItem());
                // Positions 0 to 3 (L, M, Q, H) become levels 1 to 4; choosing "Q" at position 2
                // sends 3.
                int eccLevel = spinnerQrcodeECCLevel.getSelectedItemPosition() + 1;
                String data = editTextQrcodeData.getText().toString();

                DSByteArrayListIO io = new DSByteArrayListIO();
                io.Open();
                {
                    DSPos.Reset(io);
                    DSPos.SetAlignment(io, horizontalAlignment);
                    DSPos.SetBarcodeUnitWidth(io, qrcodeUnitWidth);
                    // The data string is passed unchanged, so an empty field still sends a QR
                    // command.
                    DSPos.PrintQrcode(io, 0, eccLevel, data);

                    DSPos.FeedDots(io, 0);
                    // Feeds 160 dots past the code before the closing reset.
                    DSPos.FeedDots(io, 160);
                    DSPos.Reset(io);
                }
                PrintUtils.sendData(this, io.GetWriteBufferByteArray());
            } catch (Throwable e) {
                tvInfo.setText(e.toString());
            }
        }
    }
}
