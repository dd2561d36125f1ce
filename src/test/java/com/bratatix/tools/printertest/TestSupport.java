package com.bratatix.tools.printertest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.bratatix.tools.printertest.activitys.printers.PortParam;
import com.bratatix.tools.printertest.activitys.printers.PrintRunnable;
import com.bratatix.tools.printertest.activitys.printers.PrintUtils;
import com.bratatix.tools.printertest.activitys.printers.SelectPrinterActivity;
import com.bratatix.tools.printertest.settings.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** What the screen tests share: saving a port, starting the printer screen, waiting for a task. */
public final class TestSupport {

    /** Saves the selected port as a selection screen does. */
    public static void savePort(Consumer<PortParam> change) {
        Context context = RuntimeEnvironment.getApplication();
        PortParam portParam = new PortParam();
        AppSettings.loadSelecedPrinterPortParam(context, portParam);
        change.accept(portParam);
        AppSettings.saveSelectedPrinterPortParam(context, portParam);
    }

    /** A COM port on a plain file: what the app sends ends up in the file. */
    public static File saveComFilePort() throws IOException {
        File file = File.createTempFile("com", ".bin");
        file.deleteOnExit();
        savePort(p -> {
            p.m_portType = PortParam.PortType_COM;
            p.m_comPortDevicePath = file.getPath();
        });
        return file;
    }

    public static void saveNetPort() {
        savePort(p -> {
            p.m_portType = PortParam.PortType_NET;
            p.m_netPortIPAddress = "127.0.0.1";
        });
    }

    /** The printer screen: it sets up PrintUtils for every other screen, as in the app. */
    public static SelectPrinterActivity startPrinterScreen() {
        return Robolectric.buildActivity(SelectPrinterActivity.class).setup().get();
    }

    /** Runs the main looper until condition holds; fails after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the running print task to end. */
    public static void waitForTask() {
        PrintRunnable runnable = ReflectionHelpers.getStaticField(PrintUtils.class, "printRunnable");
        waitUntil("the task to end", () -> !runnable.isThreadRunning());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks, lets the task run, and returns what reached the COM file. */
    public static byte[] clickAndRead(Activity activity, int buttonId, File comFile) throws IOException {
        activity.findViewById(buttonId).performClick();
        waitForTask();
        return Files.readAllBytes(comFile.toPath());
    }

    public static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
