/*
 * A submenu that opens the text, barcode, QR code or image print test screen, chosen in a switch
 * on the tapped view's id.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;

public class TestPrintActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_print_activity_layout);
        findViewById(R.id.buttonText).setOnClickListener(this);
        findViewById(R.id.buttonBarcode).setOnClickListener(this);
        findViewById(R.id.buttonQrcode).setOnClickListener(this);
        findViewById(R.id.buttonImage).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case starts one screen; an id with no case does nothing.
        switch (v.getId()) {
            case R.id.buttonText:
                startActivity(new Intent(this, TestPrintTextActivity.class));
                break;
            case R.id.buttonBarcode:
                startActivity(new Intent(this, TestPrintBarcodeActivity.class));
                break;
            case R.id.buttonQrcode:
                startActivity(new Intent(this, TestPrintQrcodeActivity.class));
                break;
            case R.id.buttonImage:
                startActivity(new Intent(this, TestPrintImageActivity.class));
                break;
        }
    }
}
