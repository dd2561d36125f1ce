/*
 * An Android screen for sending raw bytes to a printer and watching the printer's replies. On a
 * send, the text box content is turned into bytes as hex, UTF-8 or GBK, whichever send option is
 * checked. Those bytes are written into a DSByteArrayListIO, and its write buffer goes to
 * PrintUtils.sendData. Incoming data reaches a callback registered with PrintUtils, which appends
 * it to a text view as hex or decoded text. PrintUtils holds the info view and the callback from
 * onCreate until onDestroy removes them.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.activitys.printers.PrintUtils;
import com.bratatix.tools.printertest.common.StringUtils;
import com.lvrenyang.dsio.DSByteArrayListIO;
import com.lvrenyang.dsio.DSIO;

public class TestCmdActivity extends AppCompatActivity implements View.OnClickListener {
    private ScrollView scrollView;
    /**
     * The receive options are read again on every callback, so switching them only changes how
     * later data is shown; earlier output stays as it was.
     */
    private RadioButton radioButtonRecvHEX, radioButtonRecvUTF8, radioButtonRecvGBK;
    private TextView textViewRecv;
    /**
     * The send options are read at each click; if none is checked, no bytes are written before
     * sendData is called.
     */
    private RadioButton radioButtonSendHEX, radioButtonSendUTF8, radioButtonSendGBK;
    private EditText editTextSend;
    private Button buttonSend;
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_cmd_activity_layout);
        scrollView = findViewById(R.id.scrollView);
        radioButtonRecvHEX = findViewById(R.id.radioButtonRecvHEX);
        radioButtonRecvUTF8 = findViewById(R.id.radioButtonRecvUTF8);
        radioButtonRecvGBK = findViewById(R.id.radioButtonRecvGBK);
        textViewRecv = findViewById(R.id.textViewRecv);
        radioButtonSendHEX = findViewById(R.id.radioButtonSendHEX);
        radioButtonSendUTF8 = findViewById(R.id.radioButtonSendUTF8);
        radioButtonSendGBK = findViewById(R.id.radioButtonSendGBK);
        editTextSend = findViewById(R.id.editTextSend);
        buttonSend = findViewById(R.id.buttonSend);
        tvInfo = findViewById(R.id.tvInfo);
        buttonSend.setOnClickListener(this);
        PrintUtils.addTextViewInfo(tvInfo);
        // This field instance is passed here and again to the remove call in onDestroy, so the
        // same object is unregistered.
        PrintUtils.addDataReceivedCallBack(dataReceivedCallBack);
        // Sends whatever text the box starts with, in the default encoding, as soon as the screen
        // opens, through the same onClick path as a real tap.
        buttonSend.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrintUtils.removeTextViewInfo(tvInfo);
        PrintUtils.removeDataReceivedCallBack(dataReceivedCallBack);
    }

    @Override
    public void onClick(View v) {
        if (v == buttonSend) {
            try {
                // A new buffer is made for each click, so bytes from an earlier send are never
                // sent again.
                DSByteArrayListIO dsByteArrayListIO = new DSByteArrayListIO();
                dsByteArrayListIO.Open();
                if (radioButtonSendHEX.isChecked()) {
                    // A parse failure here is caught below and its text is put into tvInfo instead
                    // of sending anything.
                    byte[] data = StringUtils.HexStringToByteArray(editTextSend.getText().toString());
                    dsByteArrayListIO.Write(data, 0, data.length);
                } else if (radioButtonSendUTF8.isChecked()) {
                    byte[] data = editTextSend.getText().toString().getBytes("UTF-8");
                    dsByteArrayListIO.Write(data, 0, data.length);
                } else if (radioButtonSendGBK.isChecked()) {
                    byte[] data = editTextSend.getText().toString().getBytes("GBK");
                    dsByteArrayListIO.Write(data, 0, data.length);
                }
                // Any failure while encoding or sending ends up in the same catch and is shown in
                // tvInfo.
                PrintUtils.sendData(this, dsByteArrayListIO.GetWriteBufferByteArray());
            } catch (Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        }
    }

    /**
     * Kept in a field so the same instance can be both added and removed.
     */
    private DSIO.DSIODataReceivedCallBack dataReceivedCallBack = new DSIO.DSIODataReceivedCallBack() {
        @Override
        public void OnReceived(final byte[] data) {
            try {
                if (radioButtonRecvHEX.isChecked()) {
                    final StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < data.length; i++) {
                        // Formatting a byte with %02X gives its unsigned value, so -1 prints as
                        // "FF ".
                        stringBuilder.append(String.format("%02X ", data[i]));
                        // 16 bytes per line
                        if ((i + 1) % 16 == 0 || i == data.length - 1) {
                            stringBuilder.append("\r\n");
                        }
                    }
                    textViewRecv.append(stringBuilder.toString());
                } else if (radioButtonRecvUTF8.isChecked()) {
                    textViewRecv.append(new String(data, "UTF-8"));
                } else if (radioButtonRecvGBK.isChecked()) {
                    textViewRecv.append(new String(data, "GBK"));
                }
                // Scrolls to the bottom so the newest received data stays in view.
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } catch (final Throwable ex) {
                tvInfo.setText(ex.toString());
            }
        }
    };
}
