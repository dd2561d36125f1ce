/*
 * An Android screen of hardware test buttons. Each tap builds a single DSPos command into a fresh
 * DSByteArrayListIO and sends its write buffer through PrintUtils.sendData. The commands open
 * either cash drawer, beep, or feed and cut the paper in several ways. Errors from building or
 * sending are shown as text in tvInfo, which PrintUtils also holds from onCreate until onDestroy.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.activitys.printers.PrintUtils;
import com.lvrenyang.dsio.DSByteArrayListIO;
import com.lvrenyang.dsprint.DSPos;

/**
 * 钱箱、蜂鸣器
 */
public class TestHardwareActivity extends AppCompatActivity implements View.OnClickListener {
    private Button buttonKickDrawer1, buttonKickDrawer2, buttonBeep, buttonFeedAndHalfCut, buttonFullCut, buttonHalfCut, buttonSetPrintSpeed, buttonSetPrintDensity, buttonSetHeatParam;
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_hardware_activity_layout);
        buttonKickDrawer1 = findViewById(R.id.buttonKickDrawer1);
        buttonKickDrawer2 = findViewById(R.id.buttonKickDrawer2);
        buttonBeep = findViewById(R.id.buttonBeep);
        buttonFeedAndHalfCut = findViewById(R.id.buttonFeedAndHalfCut);
        buttonFullCut = findViewById(R.id.buttonFullCut);
        buttonHalfCut = findViewById(R.id.buttonHalfCut);
        buttonSetPrintSpeed = findViewById(R.id.buttonSetPrintSpeed);
        buttonSetPrintDensity = findViewById(R.id.buttonSetPrintDensity);
        buttonSetHeatParam = findViewById(R.id.buttonSetHeatParam);
        tvInfo = findViewById(R.id.tvInfo);

        buttonKickDrawer1.setOnClickListener(this);
        buttonKickDrawer2.setOnClickListener(this);
        buttonBeep.setOnClickListener(this);
        buttonFeedAndHalfCut.setOnClickListener(this);
        buttonFullCut.setOnClickListener(this);
        buttonHalfCut.setOnClickListener(this);
        buttonSetPrintSpeed.setOnClickListener(this);
        buttonSetPrintDensity.setOnClickListener(this);
        buttonSetHeatParam.setOnClickListener(this);
        // These three buttons are hidden right after their listener is set, and onClick has no
        // branch for them, so tapping them does nothing.
        buttonSetPrintSpeed.setVisibility(View.GONE);
        buttonSetPrintDensity.setVisibility(View.GONE);
        buttonSetHeatParam.setVisibility(View.GONE);
        // Paired with removeTextViewInfo in onDestroy so PrintUtils stops using the view once the
        // screen is gone.
        PrintUtils.addTextViewInfo(tvInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrintUtils.removeTextViewInfo(tvInfo);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the stored buttons; a view that matches none is
        // ignored.
        if (v == buttonKickDrawer1) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                // The second argument picks the drawer, 0 here and 1 in the next branch; both
                // other numbers are passed as given.
                DSPos.KickDrawer(dsByteArrayListIO, 0, 100, 100);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonKickDrawer2) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                DSPos.KickDrawer(dsByteArrayListIO, 1, 100, 100);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonBeep) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                // The two numbers are passed to DSPos.Beep as given.
                DSPos.Beep(dsByteArrayListIO, 3, 300);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonFeedAndHalfCut) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                // This branch and the two after it differ only in which DSPos cut method writes
                // into the buffer.
                DSPos.FeedAndHalfCutPaper(dsByteArrayListIO);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonFullCut) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                DSPos.FullCutPaper(dsByteArrayListIO);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonHalfCut) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                DSPos.HalfCutPaper(dsByteArrayListIO);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        }
    }
}
