package com.lvrenyang.dscomio;

import android.util.Log;

import com.lvrenyang.dsio.DSIO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A serial port used through its device file, for example /dev/ttyS1. Line settings are applied
 * with the stty command; where that fails (the path is not a terminal, or there is no stty) the
 * port is still used as a plain file.
 */
public class DSCOMIO extends DSIO {
    private static final String TAG = "DSCOMIO";

    private volatile String devicePath = null;

    /**
     * Opens devicePath for reading and writing and sets it to raw mode at baudrate. The port stays
     * closed when the file cannot be opened.
     */
    public void Open(String devicePath, int baudrate) {
        Close();
        FileInputStream in = null;
        try {
            in = new FileInputStream(devicePath);
            // Append mode, so a plain file standing in for a port keeps everything written to it.
            FileOutputStream out = new FileOutputStream(devicePath, true);
            RunStty(devicePath, "raw", "-echo", String.valueOf(baudrate));
            this.devicePath = devicePath;
            // A channel read, unlike a stream read, ends when another thread closes the port.
            AttachStreams(Channels.newInputStream(in.getChannel()), out, in, out);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + devicePath + " failed: " + e);
            if (in != null) {
                CloseQuietly(in);
            }
        }
    }

    /**
     * 0 no flow control, 1 RTS/CTS, 2 XON/XOFF. Does nothing while the port is closed.
     */
    public void SetFlowControl(int flowControl) {
        if (!IsOpened()) {
            return;
        }
        if (flowControl == 0) {
            RunStty(devicePath, "-crtscts", "-ixon", "-ixoff");
        } else if (flowControl == 1) {
            RunStty(devicePath, "crtscts", "-ixon", "-ixoff");
        } else if (flowControl == 2) {
            RunStty(devicePath, "-crtscts", "ixon", "ixoff");
        }
    }

    /**
     * Runs "stty -F path args...". A failure is only logged.
     */
    private static void RunStty(String path, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("stty", "-F", path));
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            byte[] output = new byte[4096];
            int length = 0;
            int n;
            while ((n = process.getInputStream().read(output, length, output.length - length)) > 0) {
                length += n;
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.w(TAG, command + " failed (" + exitCode + "): " + new String(output, 0, length).trim());
            }
        } catch (IOException e) {
            Log.w(TAG, command + " failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
