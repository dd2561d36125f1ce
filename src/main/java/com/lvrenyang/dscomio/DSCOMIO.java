package com.lvrenyang.dscomio;

import android.util.Log;

import com.lvrenyang.dsio.DSIO;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A serial port used through its device file, for example /dev/ttyS1. Line settings are applied
 * with the stty command; when that fails (the path is not a terminal, or there is no stty) the
 * port is still used as a plain file.
 */
public class DSCOMIO extends DSIO {
    private static final String TAG = "DSCOMIO";

    private volatile String devicePath = null;
    private volatile FileInputStream inputStream = null;
    private volatile FileOutputStream outputStream = null;
    private volatile Thread readerThread = null;

    /**
     * Opens devicePath for reading and writing and sets it to raw mode at baudrate. The port stays
     * closed when the file cannot be opened; check IsOpened afterwards.
     */
    public void Open(String devicePath, int baudrate) {
        Close();
        FileInputStream in;
        FileOutputStream out;
        try {
            in = new FileInputStream(devicePath);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + devicePath + " failed: " + e);
            return;
        }
        try {
            // Append mode, so a plain file standing in for a port keeps everything written to it.
            out = new FileOutputStream(devicePath, true);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + devicePath + " failed: " + e);
            closeQuietly(in);
            return;
        }
        runStty(devicePath, "raw", "-echo", String.valueOf(baudrate));
        synchronized (this) {
            this.devicePath = devicePath;
            inputStream = in;
            outputStream = out;
            readerThread = startReader(in);
        }
    }

    /**
     * 0 no flow control, 1 RTS/CTS, 2 XON/XOFF. Does nothing while the port is closed.
     */
    public void SetFlowControl(int flowControl) {
        String path = devicePath;
        if (path == null || !IsOpened()) {
            return;
        }
        switch (flowControl) {
            case 0:
                runStty(path, "-crtscts", "-ixon", "-ixoff");
                break;
            case 1:
                runStty(path, "crtscts", "-ixon", "-ixoff");
                break;
            case 2:
                runStty(path, "-crtscts", "ixon", "ixoff");
                break;
            default:
                Log.w(TAG, "Unknown flow control " + flowControl);
                break;
        }
    }

    @Override
    public boolean IsOpened() {
        return outputStream != null;
    }

    @Override
    public void Close() {
        Thread reader;
        synchronized (this) {
            FileOutputStream out = outputStream;
            if (out == null) {
                return;
            }
            FileInputStream in = inputStream;
            devicePath = null;
            inputStream = null;
            outputStream = null;
            reader = readerThread;
            readerThread = null;
            // Closing the input stream closes its channel, which ends a read blocked in it.
            closeQuietly(in);
            closeQuietly(out);
        }
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public int Write(byte[] data, int offset, int count) {
        FileOutputStream out = outputStream;
        if (out == null) {
            return -1;
        }
        try {
            out.write(data, offset, count);
            return count;
        } catch (IOException e) {
            Log.e(TAG, "Write failed: " + e);
            return -1;
        }
    }

    /**
     * Reads through the stream's channel, because a channel read, unlike a stream read, is woken
     * up when another thread closes it.
     */
    private Thread startReader(final FileInputStream in) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileChannel channel = in.getChannel();
                ByteBuffer buffer = ByteBuffer.allocate(4096);
                try {
                    while (inputStream == in) {
                        buffer.clear();
                        int n = channel.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        if (inputStream == in) {
                            OnDataReceived(buffer.array(), 0, n);
                        }
                    }
                } catch (IOException e) {
                    // The port was closed.
                }
            }
        }, TAG + "-reader");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Runs "stty -F path args...". A failure is only logged.
     */
    private static void runStty(String path, String... args) {
        List<String> command = new ArrayList<>();
        command.add("stty");
        command.add("-F");
        command.add(path);
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = readAll(process.getInputStream());
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.w(TAG, command + " failed (" + exitCode + "): " + output.trim());
            }
        } catch (IOException e) {
            Log.w(TAG, command + " failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, command + " interrupted");
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        try {
            while ((n = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // Nothing more to do.
        }
    }
}
