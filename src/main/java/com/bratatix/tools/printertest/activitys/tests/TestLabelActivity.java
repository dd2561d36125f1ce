/*
 * An Android screen of label-printer controls. Each tap writes one command into a new
 * DSByteArrayListIO and passes the buffer's bytes to PrintUtils. Label mode on and off,
 * calibration and feeding use DSLabelJPL methods and go through PrintUtils.sendData. The two
 * sensor-study buttons use DSSet setting methods and go through PrintUtils.studyLabelSensor
 * instead. Failures are shown in tvInfo, which is registered with PrintUtils until onDestroy.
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
import com.lvrenyang.dsprint.DSLabelJPL;
import com.lvrenyang.dsprint.DSSet;

/**
 * 标签、定位打印
 */
public class TestLabelActivity extends AppCompatActivity implements View.OnClickListener {
    private Button buttonEnableLabelMode, buttonDisableLabelMode, buttonStudyLabelSensor6C00, buttonStudyLabelSensor6CFE, buttonCalibrateLabelPaper, buttonFeedLabelPaper;
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_label_activity_layout);
        buttonEnableLabelMode = findViewById(R.id.buttonEnableLabelMode);
        buttonDisableLabelMode = findViewById(R.id.buttonDisableLabelMode);
        buttonStudyLabelSensor6C00 = findViewById(R.id.buttonStudyLabelSensor6C00);
        buttonStudyLabelSensor6CFE = findViewById(R.id.buttonStudyLabelSensor6CFE);
        buttonCalibrateLabelPaper = findViewById(R.id.buttonCalibrateLabelPaper);
        buttonFeedLabelPaper = findViewById(R.id.buttonFeedLabelPaper);
        tvInfo = findViewById(R.id.tvInfo);

        buttonEnableLabelMode.setOnClickListener(this);
        buttonDisableLabelMode.setOnClickListener(this);
        buttonStudyLabelSensor6C00.setOnClickListener(this);
        buttonStudyLabelSensor6CFE.setOnClickListener(this);
        buttonCalibrateLabelPaper.setOnClickListener(this);
        buttonFeedLabelPaper.setOnClickListener(this);
        // Registered here and removed in onDestroy, so PrintUtils writes to this view only while
        // the screen exists.
        PrintUtils.addTextViewInfo(tvInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrintUtils.removeTextViewInfo(tvInfo);
    }

    @Override
    public void onClick(View v) {
        if (v == buttonEnableLabelMode) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                DSLabelJPL.EnableLabelMode(dsByteArrayListIO);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonDisableLabelMode) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                DSLabelJPL.DisableLabelMode(dsByteArrayListIO);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonStudyLabelSensor6C00) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                // This and the next branch differ only in which DSSet study method fills the
                // buffer; both are sent by studyLabelSensor, not sendData.
                DSSet.Setting_Label_StudyLabelSensor_6C00(dsByteArrayListIO);
                // Unlike the other buttons here, the bytes go through PrintUtils.studyLabelSensor,
                // not sendData.
                PrintUtils.studyLabelSensor(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonStudyLabelSensor6CFE) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                DSSet.Setting_Label_StudyLabelSensor_6CFE(dsByteArrayListIO);
                PrintUtils.studyLabelSensor(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonCalibrateLabelPaper) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                // Calibration and feeding use the same send path as the mode switches, sendData.
                DSLabelJPL.CalibrateLabelPaper(dsByteArrayListIO);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        } else if (v == buttonFeedLabelPaper) {
            try {
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                DSLabelJPL.FeedLabelPaper(dsByteArrayListIO);
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        }
    }
}
