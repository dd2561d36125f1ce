package com.bratatix.tools.printertest.activitys.tests;

import static com.bratatix.tools.printertest.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratatix.tools.printertest.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import standin.PrinterStandIn;

/** The test menus and the screens that send and query. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    private final PrinterStandIn printer = new PrinterStandIn();
    private File comFile;

    @Before
    public void setUp() throws Exception {
        printer.start(9100, 5100);
        comFile = saveComFilePort();
        startPrinterScreen();
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    private static void assertOpens(Activity menu, int buttonId, Class<?> screen) {
        menu.findViewById(buttonId).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** Clicks and returns, in hex, what the click added to the COM file. */
    private String sent(Activity activity, int buttonId) throws Exception {
        long before = comFile.length();
        byte[] all = clickAndRead(activity, buttonId, comFile);
        byte[] added = new byte[(int) (all.length - before)];
        System.arraycopy(all, (int) before, added, 0, added.length);
        return hex(added);
    }

    private static String encoded(String text, String charset) {
        return hex(text.getBytes(Charset.forName(charset)));
    }

    @Test
    public void menusOpenTheirScreens() {
        Activity menu = Robolectric.buildActivity(TestMenuActivity.class).setup().get();
        assertOpens(menu, R.id.buttonTestPrint, TestPrintActivity.class);
        assertOpens(menu, R.id.buttonTestQuery, TestQueryActivity.class);
        assertOpens(menu, R.id.buttonTestHardware, TestHardwareActivity.class);
        assertOpens(menu, R.id.buttonTestLabel, TestLabelActivity.class);
        assertOpens(menu, R.id.buttonTestCmd, TestCmdActivity.class);
        menu.findViewById(R.id.buttonTestBlackMarker).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());

        Activity print = Robolectric.buildActivity(TestPrintActivity.class).setup().get();
        assertOpens(print, R.id.buttonText, TestPrintTextActivity.class);
        assertOpens(print, R.id.buttonBarcode, TestPrintBarcodeActivity.class);
        assertOpens(print, R.id.buttonQrcode, TestPrintQrcodeActivity.class);
        assertOpens(print, R.id.buttonImage, TestPrintImageActivity.class);
    }

    @Test
    public void printTextAsEscPosOrLabelPage() throws Exception {
        Activity activity = Robolectric.buildActivity(TestPrintTextActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextContent)).setText("AB\n中");
        assertEquals("1C261C4301" + encoded("AB\n中", "UTF-8") + "1B4A001B4AA0", sent(activity, R.id.buttonPrint));
        ((RadioButton) activity.findViewById(R.id.radioButtonEncodingGBK)).setChecked(true);
        assertEquals("1C261C4300" + encoded("AB\n中", "GBK") + "1B4A001B4AA0", sent(activity, R.id.buttonPrint));

        activity.findViewById(R.id.radioButtonCmdSetJPL).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutCmdSetJPLOptions).getVisibility());
        // 58 x 40 mm at 203 dpi: 464 x 320 dots
        assertEquals("1C261C4300" + "1A5B00" + "00000000D0014001" + "00"
                        + "1A5400" + "0000000018000000" + "4142" + "00"
                        + "1A5400" + "00001E0018000000" + encoded("中", "GBK") + "00" + "1A5D000100",
                sent(activity, R.id.buttonPrint));

        ((EditText) activity.findViewById(R.id.editTextPaperWidth)).setText("");
        assertEquals("", sent(activity, R.id.buttonPrint));
        assertTrue(text(activity, R.id.tvInfo).contains("NumberFormatException"));
    }

    @Test
    public void printBarcodeOfTheChosenType() throws Exception {
        Activity activity = Robolectric.buildActivity(TestPrintBarcodeActivity.class).setup().get();
        assertEquals("1B40" + "1B6101" + "1D7702" + "1D683C" + "1D6600" + "1D4802"
                + "1D6B490B" + encoded("{BNO.123456", "US-ASCII") + "1B4A001B4AA01B40", sent(activity, R.id.buttonPrint));

        ((Spinner) activity.findViewById(R.id.spinnerBarcodeType)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinnerHorizontalAlignment)).setSelection(2);
        waitUntil("the EAN13 sample", () -> text(activity, R.id.editTextBarcodeData).equals("123456789012"));
        assertTrue(sent(activity, R.id.buttonPrint).startsWith("1B401B6102" + "1D7702" + "1D683C1D66001D4802" + "1D6B430C" + encoded("123456789012", "US-ASCII")));
    }

    @Test
    public void printQrcodeWithWidthAndEccLevel() throws Exception {
        Activity activity = Robolectric.buildActivity(TestPrintQrcodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextQrcodeData)).setText("QR");
        ((Spinner) activity.findViewById(R.id.spinnerQrcodeECCLevel)).setSelection(2);
        assertEquals("1B401B6101" + "1D7704" + "1D6B6100030200" + "5152" + "1B4A001B4AA01B40", sent(activity, R.id.buttonPrint));
    }

    @Test
    public void printPickedFile() throws Exception {
        File file = File.createTempFile("ticket", ".bin");
        Files.write(file.toPath(), new byte[]{0x1B, 0x40, 0x41, 0x0A});
        Activity activity = Robolectric.buildActivity(TestPrintFileActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.buttonSelectFile).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(file.getName() + "\nsize: 4 bytes", text(activity, R.id.textViewFileInfo));
        assertEquals("1B40410A", sent(activity, R.id.buttonPrint));
    }

    @Test
    public void hardwareCommands() throws Exception {
        Activity activity = Robolectric.buildActivity(TestHardwareActivity.class).setup().get();
        assertEquals("1B70003232", sent(activity, R.id.buttonKickDrawer1));
        assertEquals("1B70013232", sent(activity, R.id.buttonKickDrawer2));
        assertEquals("1B420306", sent(activity, R.id.buttonBeep));
        assertEquals("1D564200", sent(activity, R.id.buttonFeedAndHalfCut));
        assertEquals("1D5600", sent(activity, R.id.buttonFullCut));
        assertEquals("1D5601", sent(activity, R.id.buttonHalfCut));
    }

    @Test
    public void labelCommands() throws Exception {
        Activity activity = Robolectric.buildActivity(TestLabelActivity.class).setup().get();
        assertEquals("1A4D0001", sent(activity, R.id.buttonEnableLabelMode));
        assertEquals("1A4D0000", sent(activity, R.id.buttonDisableLabelMode));
        assertEquals("1A4300", sent(activity, R.id.buttonCalibrateLabelPaper));
        assertEquals("1A4600", sent(activity, R.id.buttonFeedLabelPaper));
    }

    @Test
    public void labelSensorStudyShowsTheStrength() {
        saveNetPort();
        Activity activity = Robolectric.buildActivity(TestLabelActivity.class).setup().get();
        activity.findViewById(R.id.buttonStudyLabelSensor6C00).performClick();
        waitForTask();
        assertTrue(text(activity, R.id.tvInfo).endsWith("\n6C00 strength: 120"));
        printer.labelSensorStrength = 300;
        activity.findViewById(R.id.buttonStudyLabelSensor6CFE).performClick();
        waitForTask();
        assertTrue(text(activity, R.id.tvInfo).endsWith("\n6CFE strength: 300"));
    }

    @Test
    public void queryStatusAndPrintResult() {
        saveNetPort();
        printer.coverOpen = true;
        Activity activity = Robolectric.buildActivity(TestQueryActivity.class).setup().get();
        activity.findViewById(R.id.buttonQueryRTStatus).performClick();
        waitForTask();
        assertTrue(text(activity, R.id.tvInfo).endsWith("\n12 16 12 12"));
        activity.findViewById(R.id.buttonQueryPrintResult).performClick();
        waitForTask();
        assertTrue(text(activity, R.id.tvInfo).endsWith(string(R.string.runnable_print_success)));
    }

    @Test
    public void commandConsoleSendsAndShowsTheAnswer() {
        saveNetPort();
        Activity activity = Robolectric.buildActivity(TestCmdActivity.class).setup().get();
        TextView received = activity.findViewById(R.id.textViewRecv);
        // the console sends its initial text "10 04 01" on open
        waitUntil("the status byte", () -> received.getText().toString().equals("12 \r\n"));

        ((RadioButton) activity.findViewById(R.id.radioButtonRecvUTF8)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.radioButtonSendUTF8)).setChecked(true);
        ((EditText) activity.findViewById(R.id.editTextSend)).setText("\u001F\u001B\u001FC\u0000\u0000");
        activity.findViewById(R.id.buttonSend).performClick();
        waitUntil("the answer", () -> received.getText().toString().contains("Model=PrinterStandIn;"));
    }
}
