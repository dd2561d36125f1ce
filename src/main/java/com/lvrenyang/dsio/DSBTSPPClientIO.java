package com.lvrenyang.dsio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Bluetooth serial port (SPP) connection to a printer. Received bytes are read on a background
 * thread and handed to DSIO.
 */
public class DSBTSPPClientIO extends DSIO {
    private static final String TAG = "DSBTSPPClientIO";

    /**
     * The well-known Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private volatile BluetoothSocket socket = null;
    private volatile InputStream inputStream = null;
    private volatile OutputStream outputStream = null;
    private volatile Thread readerThread = null;

    /**
     * Connects to the SPP service of the device at bluetoothAddress. The connection attempt is
     * abandoned (the socket is closed) when it has not completed after timeoutMs. Returns false
     * on failure.
     */
    public boolean Open(String bluetoothAddress, long timeoutMs) {
        Close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "Open " + bluetoothAddress + " failed: no Bluetooth adapter");
            return false;
        }
        try {
            // A running discovery slows the connection down.
            adapter.cancelDiscovery();
        } catch (RuntimeException e) {
            Log.w(TAG, "cancelDiscovery failed: " + e);
        }

        final BluetoothSocket s;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(bluetoothAddress);
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + bluetoothAddress + " failed: " + e);
            return false;
        }

        // Whichever comes first, the end of connect or the timer, sets settled and wins. The
        // timer closes the socket, which makes connect fail.
        final AtomicBoolean settled = new AtomicBoolean(false);
        final AtomicBoolean timedOut = new AtomicBoolean(false);
        Timer timer = new Timer(TAG + "-timeout", true);
        InputStream in;
        OutputStream out;
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (settled.compareAndSet(false, true)) {
                        timedOut.set(true);
                        closeQuietly(s);
                    }
                }
            }, timeoutMs);
            s.connect();
            if (!settled.compareAndSet(false, true)) {
                throw new IOException("socket closed");
            }
            in = s.getInputStream();
            out = s.getOutputStream();
        } catch (IOException | RuntimeException e) {
            settled.set(true);
            Log.e(TAG, "Open " + bluetoothAddress + " failed: "
                    + (timedOut.get() ? "not connected after " + timeoutMs + " ms" : e.toString()));
            closeQuietly(s);
            return false;
        } finally {
            timer.cancel();
        }

        synchronized (this) {
            socket = s;
            inputStream = in;
            outputStream = out;
            readerThread = startReader(s, in);
        }
        return true;
    }

    @Override
    public boolean IsOpened() {
        return socket != null;
    }

    @Override
    public void Close() {
        Thread reader;
        synchronized (this) {
            BluetoothSocket s = socket;
            if (s == null) {
                return;
            }
            InputStream in = inputStream;
            OutputStream out = outputStream;
            socket = null;
            inputStream = null;
            outputStream = null;
            reader = readerThread;
            readerThread = null;
            closeQuietly(s);
            closeQuietly(in);
            closeQuietly(out);
            // Closing the socket ends a blocked read on a device. The interrupt also ends one
            // whose stream does not notice the close.
            if (reader != null) {
                reader.interrupt();
            }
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
        OutputStream out = outputStream;
        if (out == null) {
            return -1;
        }
        try {
            out.write(data, offset, count);
            out.flush();
            return count;
        } catch (IOException e) {
            Log.e(TAG, "Write failed: " + e);
            return -1;
        }
    }

    private Thread startReader(final BluetoothSocket s, final InputStream in) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    while (socket == s) {
                        int n = in.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        if (socket == s) {
                            OnDataReceived(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // The socket was closed or the link dropped.
                }
            }
        }, TAG + "-reader");
        thread.setDaemon(true);
        thread.start();
        return thread;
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
