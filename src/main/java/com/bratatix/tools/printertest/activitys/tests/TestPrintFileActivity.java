/*
 * Lets the user pick any file through the system picker, loads its bytes into memory and sends
 * them unchanged to the printer through PrintUtils when Print is pressed. The picked name and
 * bytes live in static fields, so they persist across instances of this screen for as long as the
 * process lives. tvInfo is registered with PrintUtils in onCreate and removed in onDestroy, and
 * print failures caught here are written to it.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.activitys.printers.PrintUtils;
import com.bratatix.tools.printertest.common.UriUtils;

public class TestPrintFileActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final int RequestCode_SelectFile = 1;
    private static final String TAG = "TestPrintFileActivity";
    /**
     * Static, so a file picked earlier is shown again when the screen is reopened, since
     * refreshTextViewFileInfo runs in onCreate.
     */
    private static String selected_file_name = null;
    private static byte[] selected_file_data = null;

    private Button buttonSelectFile;
    private TextView textViewFileInfo;
    private Button buttonPrint;
    private TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_print_file_activity_layout);
        buttonSelectFile = findViewById(R.id.buttonSelectFile);
        textViewFileInfo = findViewById(R.id.textViewFileInfo);
        buttonPrint = findViewById(R.id.buttonPrint);
        tvInfo = findViewById(R.id.tvInfo);

        refreshTextViewFileInfo();
        buttonSelectFile.setOnClickListener(this);
        buttonPrint.setOnClickListener(this);

        PrintUtils.addTextViewInfo(tvInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PrintUtils.removeTextViewInfo(tvInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's own request code is handled, and a cancelled pick leaves the current
        // selection unchanged.
        if(requestCode == RequestCode_SelectFile)
        {
            if(resultCode == RESULT_OK)
            {
                handleSelectFileResultIntent(data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v == buttonSelectFile)
        {
            startSelectFileActivity();
        }
        else if(v == buttonPrint)
        {
            try{
                // Nothing is sent if no file is loaded or the loaded file is empty.
                if(selected_file_data != null && selected_file_data.length > 0){
                    PrintUtils.sendData(this, selected_file_data);
                }
            }catch (Throwable throwable)
            {
                // Any exception or error raised while sending is shown in the info view instead of
                // propagating.
                tvInfo.setText(throwable.toString());
            }
        }
    }
    private void refreshTextViewFileInfo()
    {
        if(selected_file_name != null && selected_file_data != null)
        {
            // For example, a 1024-byte file named label.bin shows "label.bin" followed by a line
            // reading "size: 1024 bytes".
            String msg = String.format("%s\nsize: %d bytes", selected_file_name, selected_file_data.length);
            textViewFileInfo.setText(msg);
        }else{
            textViewFileInfo.setText("Please select a file");
        }
    }

    private void startSelectFileActivity()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, because the bytes are sent without being parsed.
        intent.setType("*/*");
        // Limits the picker to content that can be opened as a stream, which the byte read below
        // needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, RequestCode_SelectFile);
    }
    private void handleSelectFileResultIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            String type = intent.getType();
            Uri uri = UriUtils.GetIntentDataUri(intent);
            Log.i(TAG, "action: " + action + " type: " + type + " uri:" + uri);

            if(uri != null)
            {
                String uriName = UriUtils.GetUriName(this, uri);
                // A URI with no usable name is skipped, and the previous selection is kept.
                if(uriName != null && !uriName.isEmpty())
                {
                    Log.i(TAG, "uriName: " + uriName);
                    selected_file_name = uriName;
                    // The whole file is read into memory at once and kept until another file is
                    // picked.
                    selected_file_data = UriUtils.ReadFileBytesFromUri(this, uri);
                    refreshTextViewFileInfo();
                }
            }
        }
    }
}
