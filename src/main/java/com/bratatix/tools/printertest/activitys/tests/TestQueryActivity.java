/*
 * Offers two buttons that ask PrintUtils to query the printer's real-time status or print result.
 * tvInfo is given to PrintUtils in onCreate and removed in onDestroy.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.activitys.printers.PrintUtils;

public class TestQueryActivity extends AppCompatActivity implements View.OnClickListener {

    private Button buttonQueryRTStatus;
    private Button buttonQueryPrintResult;
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_query_activity_layout);

        buttonQueryRTStatus = findViewById(R.id.buttonQueryRTStatus);
        buttonQueryPrintResult = findViewById(R.id.buttonQueryPrintResult);
        tvInfo = findViewById(R.id.tvInfo);

        buttonQueryRTStatus.setOnClickListener(this);
        buttonQueryPrintResult.setOnClickListener(this);

        PrintUtils.addTextViewInfo(tvInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PrintUtils.removeTextViewInfo(tvInfo);
    }

    /**
     * Buttons are told apart by identity, and this activity is passed to each query.
     */
    @Override
    public void onClick(View v) {
        if (v == buttonQueryRTStatus) {
            PrintUtils.queryRTStatus(this);
        } else if (v == buttonQueryPrintResult) {
            PrintUtils.queryPrintResult(this);
        }
    }
}
