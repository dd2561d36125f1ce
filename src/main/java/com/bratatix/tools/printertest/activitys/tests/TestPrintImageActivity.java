/*
 * Lets the user pick an image, previews it, and prints it as a raster image. Picking runs through
 * startSelectImageActivity, onActivityResult and handleSelectImageFileResultIntent, which copies
 * the file into the cache directory and saves its name in AppSettings; loadSelectedImageFile then
 * reads the file back into selectedBitmap. Printing scales selectedBitmap to the entered width and
 * renders raster commands into a native memory-buffer port. Those bytes are wrapped in reset,
 * alignment and feed commands and passed to PrintUtils.sendData. tvInfo is given to PrintUtils in
 * onCreate and removed in onDestroy.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.NZPrivate;
import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.activitys.printers.PrintUtils;
import com.bratatix.tools.printertest.common.FileRenderUtils;
import com.bratatix.tools.printertest.common.ImageUtils;
import com.bratatix.tools.printertest.common.UriUtils;
import com.bratatix.tools.printertest.settings.AppSettings;
import com.lvrenyang.dsio.DSByteArrayListIO;
import com.lvrenyang.dsprint.DSPos;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.Locale;

public class TestPrintImageActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "TestPrintImageActivity";

    /**
     * Request code for the gallery picker, checked in onActivityResult to route the result.
     */
    private static final int RequestCode_SelectImageFile = 1;

    private Spinner spinnerHorizontalAlignment;
    private Spinner spinnerImageBinaryzationMethod;
    private Spinner spinnerImageCompressionMethod;
    private EditText editTextImagePrintWidthDots;
    private Button buttonSelectImage;
    private ImageView imageViewPreview;
    private Button buttonPrint;
    private TextView tvInfo;

    /**
     * Bitmap that is previewed and printed; loadSelectedImageFile replaces it each time it runs.
     */
    private Bitmap selectedBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_print_image_activity_layout);

        spinnerHorizontalAlignment = findViewById(R.id.spinnerHorizontalAlignment);
        spinnerImageBinaryzationMethod = findViewById(R.id.spinnerImageBinaryzationMethod);
        spinnerImageCompressionMethod = findViewById(R.id.spinnerImageCompressionMethod);
        editTextImagePrintWidthDots = findViewById(R.id.editTextImagePrintWidthDots);

        buttonSelectImage = findViewById(R.id.buttonSelectImage);
        imageViewPreview = findViewById(R.id.imageViewPreview);
        buttonPrint = findViewById(R.id.buttonPrint);
        tvInfo = findViewById(R.id.tvInfo);

        // Spinner positions are used directly as command values in onClick, so these indexes are
        // also the default alignment and binarization values.
        spinnerHorizontalAlignment.setSelection(1);
        spinnerImageBinaryzationMethod.setSelection(2);

        buttonSelectImage.setOnClickListener(this);
        buttonPrint.setOnClickListener(this);

        // The saved file name persists in AppSettings, so an image picked in an earlier session is
        // restored here.
        loadSelectedImageFile();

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

        // Only the picker request is handled, and a cancelled pick, which is not RESULT_OK, leaves
        // the current image in place.
        switch (requestCode) {
            case RequestCode_SelectImageFile:
                if (resultCode == Activity.RESULT_OK) {
                    handleSelectImageFileResultIntent(data);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonSelectImage) {
            startSelectImageActivity();
        } else if (v == buttonPrint) {
            try {
                int horizontalAlignment = spinnerHorizontalAlignment.getSelectedItemPosition();
                int imageBinaryzationMethod = spinnerImageBinaryzationMethod.getSelectedItemPosition();
                int imageCompressionMethod = spinnerImageCompressionMethod.getSelectedItemPosition();
                // An empty or non-numeric width makes parseInt throw NumberFormatException, which
                // the catch below shows in tvInfo.
                int printWidthDots = Integer.parseInt(editTextImagePrintWidthDots.getText().toString());

                Bitmap printBitmap = ImageUtils.scaleImageToWidth(selectedBitmap, printWidthDots);
                byte[] imageBytes = null;
                // Buffer size is width times height plus 4096 bytes; for a 384x200 bitmap that is
                // 76800 + 4096 = 80896.
                Pointer portMemoryBuffer = NZPrivate.INSTANCE.CP_Port_OpenMemoryBuffer(printBitmap.getWidth() * printBitmap.getHeight() + 4096);
                // If the buffer cannot be opened, imageBytes stays null, so the write below throws
                // and the catch reports it.
                if (portMemoryBuffer != Pointer.NULL) {
                    AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(portMemoryBuffer, printBitmap.getWidth(), printBitmap.getHeight(), printBitmap, imageBinaryzationMethod, imageCompressionMethod);
                    // The rendered bytes are read out before CP_Port_Close releases the buffer.
                    imageBytes = NZPrivate.CP_Port_GetMemoryBufferData_Helper.GetMemoryBufferData(portMemoryBuffer);
                    AutoReplyPrint.INSTANCE.CP_Port_Close(portMemoryBuffer);
                }

                DSByteArrayListIO io = new DSByteArrayListIO();
                io.Open();
                {
                    // Command order is reset, then alignment, then image data, then feed, then
                    // reset. The final reset returns the printer to defaults once the image is
                    // done.
                    DSPos.Reset(io);
                    DSPos.SetAlignment(io, horizontalAlignment);

                    io.Write(imageBytes, 0, imageBytes.length);

                    DSPos.FeedDots(io, 0);
                    // Feeds 160 dots past the image.
                    DSPos.FeedDots(io, 160);
                    DSPos.Reset(io);
                }
                PrintUtils.sendData(this, io.GetWriteBufferByteArray());
            } catch (Throwable e) {
                tvInfo.setText(e.toString());
            }
        }
    }

    /**
     * Builds the path from the cache directory and the saved name. If that file exists and yields
     * a preview bitmap (requested with 1080), it is used; otherwise the bundled asset image is
     * loaded instead. The text in tvInfo shows which one was used.
     */
    private void loadSelectedImageFile() {
        selectedBitmap = null;

        String selectedImageFile = AppSettings.getCacheDirPathName() + "/" + AppSettings.getTestPrintImageActivitySelectedFile(this);
        Log.d(TAG, "loadSelectedFile: " + selectedImageFile);
        File file = new File(selectedImageFile);
        if (file.exists() && file.isFile()) {
            tvInfo.setText(getString(R.string.test_print_image_loaded_image) + file.getName());
            Bitmap bitmap = FileRenderUtils.getImageFilePreviewBitmap(selectedImageFile, 1080);

            if (bitmap != null) {
                selectedBitmap = bitmap;
                // Appends the decoded size, e.g. "(640x480)".
                tvInfo.append(String.format(Locale.CHINA, "(%dx%d)", bitmap.getWidth(), bitmap.getHeight()));
            }
        }

        // Also reached when the file exists but cannot be decoded, and in that case the file-name
        // message is overwritten.
        if (selectedBitmap == null) {
            tvInfo.setText(R.string.test_print_image_loaded_default_image);
            selectedBitmap = ImageUtils.getImageFromAssetsFile(this, "images/yellowmen.png");
        }

        imageViewPreview.setImageBitmap(selectedBitmap);
    }

    private void startSelectImageActivity() {
        // Opens the system picker for images in external media storage.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, RequestCode_SelectImageFile);
    }

    /**
     * Only when a URI and a non-empty name are found and the copy into the cache succeeds is the
     * name saved and the image reloaded. Any other outcome leaves the current selection unchanged.
     */
    private void handleSelectImageFileResultIntent(Intent data) {
        if (data != null) {
            String action = data.getAction();
            String type = data.getType();
            Uri uri = UriUtils.GetIntentDataUri(data);

            Log.i(TAG, "action: " + action + " type: " + type + " uri:" + uri);

            if (uri != null) {
                String name = UriUtils.GetUriName(this, uri);
                if (name != null && !name.isEmpty()) {
                    if (AppSettings.saveFileToCacheDir(this, uri, name)) {
                        AppSettings.setTestPrintImageActivitySelectedFile(this, name);
                        Log.i(TAG, "Save " + name + " Success");

                        loadSelectedImageFile();
                    }
                }
            }
        }
    }
}
