/*
 * Drives the image-print screen under Robolectric and checks the exact bytes it sends, then calls
 * the raster helper directly. The first two tests prepare the printer screen and a COM file port,
 * open the activity, act on its views and read back what a click appended to that file through
 * clickAndRead. The last test renders small bitmaps through raster, which writes one GS v 0
 * command into a memory port and reads it out, while darkDots counts the set bits after the 8-byte
 * header.
 */
package com.bratatix.tools.printertest.activitys.tests;

import static com.bratatix.tools.printertest.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.NZPrivate;
import com.bratatix.tools.printertest.R;
import com.bratatix.tools.printertest.activitys.printers.PrintUtils;
import com.bratatix.tools.printertest.settings.AppSettings;
import com.sun.jna.Pointer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Printing an image, and the binarisation rules of the raster path it uses. */
@RunWith(RobolectricTestRunner.class)
public class TestPrintImageActivityTest {

    /**
     * Runs after every test, whatever its outcome, so each test starts with PrintUtils.stopThread
     * already called.
     */
    @After
    public void stop() {
        PrintUtils.stopThread();
    }

    private static TestPrintImageActivity open() {
        return Robolectric.buildActivity(TestPrintImageActivity.class).setup().get();
    }

    @Test
    public void picksRemembersAndPrintsAnImage() throws Exception {
        startPrinterScreen();
        File com = saveComFilePort();
        TestPrintImageActivity activity = open();
        assertEquals(string(R.string.test_print_image_loaded_default_image), text(activity, R.id.tvInfo));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewPreview)).getDrawable());

        // Left half black, right half white, so with threshold binarisation each 16-dot row packs
        // as FF then 00.
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) {
                bitmap.setPixel(x, y, x < 8 ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File file = new File(Files.createTempDirectory("img").toFile(), "half.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.buttonSelectImage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries a file Uri to this PNG; the activity then copies it into the cache
        // directory and reports its name and its 16x8 size.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(new File(AppSettings.getCacheDirPathName(), "half.png").isFile());
        String loaded = string(R.string.test_print_image_loaded_image) + "half.png(16x8)";
        assertEquals(loaded, text(activity, R.id.tvInfo));

        // A fresh activity shows the same image, so the pick was kept across instances.
        activity = open();
        assertEquals(loaded, text(activity, R.id.tvInfo));
        ((EditText) activity.findViewById(R.id.editTextImagePrintWidthDots)).setText("16");
        ((Spinner) activity.findViewById(R.id.spinnerImageBinaryzationMethod)).setSelection(0);
        // Width 16 gives 2 bytes per row (xL 02) and 8 rows (yL 08); the raster comes after ESC @
        // and ESC a 1, and two ESC J feeds and ESC @ follow it.
        assertEquals("1B40" + "1B6101" + "1D76300002000800" + "FF00".repeat(8) + "1B4A001B4AA01B40",
                hex(clickAndRead(activity, R.id.buttonPrint, com)));
    }

    @Test
    public void emptyWidthShowsTheErrorAndSendsNothing() throws Exception {
        startPrinterScreen();
        File com = saveComFilePort();
        TestPrintImageActivity activity = open();
        ((EditText) activity.findViewById(R.id.editTextImagePrintWidthDots)).setText("");
        // An unparsable width stops the print before any byte is written, and the exception's
        // class name starts the info text.
        assertEquals("", hex(clickAndRead(activity, R.id.buttonPrint, com)));
        assertTrue(text(activity, R.id.tvInfo).startsWith(NumberFormatException.class.getName()));
    }

    @Test
    public void binarisationRules() {
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        String white = "1D76300001000800" + "00".repeat(8);
        // gray = 128 * (299 + 587 + 114) / 1000 = 128, which is not below 128, so threshold leaves
        // every bit clear.
        image.eraseColor(0xFF808080); // luminance 128: white
        assertEquals(white, hex(raster(image, 0, 0)));
        // Ordered dither marks a cell dark when 128 < 16m + 8, which holds for m from 8 to 15:
        // half of the 16 Bayer cells, so 32 of 64 dots.
        assertEquals(32, darkDots(raster(image, 1, 0)));
        // Error diffusion on an even gray gives about half dark; the range allows for the integer
        // rounding in error * 7 / 16 and the other shares.
        int diffused = darkDots(raster(image, 2, 0));
        assertTrue(diffused + " dark", diffused >= 28 && diffused <= 36);
        // Compression 1 is refused, so nothing reaches the port and its data is empty.
        assertEquals("", hex(raster(image, 0, 1)));

        image.eraseColor(0xFF7F7F7F); // luminance 127: dark
        assertEquals("1D76300001000800" + "FF".repeat(8), hex(raster(image, 0, 0)));
        // Alpha 0 blends to (0 + 255 * 255) / 255 = 255, which is white.
        image.eraseColor(0x00000000); // transparent: white
        assertEquals(white, hex(raster(image, 0, 0)));
    }

    private static byte[] raster(Bitmap image, int binarization, int compression) {
        // 4096 bytes is far more than the 16-byte command for an 8x8 image, so the write always
        // fits.
        Pointer port = NZPrivate.INSTANCE.CP_Port_OpenMemoryBuffer(4096);
        AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(
                port, image.getWidth(), image.getHeight(), image, binarization, compression);
        byte[] data = NZPrivate.CP_Port_GetMemoryBufferData_Helper.GetMemoryBufferData(port);
        // Closing removes the port from NZPrivate's map, so it comes after its data has been
        // copied out.
        AutoReplyPrint.INSTANCE.CP_Port_Close(port);
        return data;
    }

    private static int darkDots(byte[] raster) {
        int dots = 0;
        // Starts at 8 to skip the header bytes GS v 0 m xL xH yL yH.
        for (int i = 8; i < raster.length; i++) {
            dots += Integer.bitCount(raster[i] & 0xFF);
        }
        return dots;
    }
}
