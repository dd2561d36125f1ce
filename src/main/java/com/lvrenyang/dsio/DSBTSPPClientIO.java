package com.lvrenyang.dsio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Bluetooth serial port profile (SPP) connection to a printer.
 */
public class DSBTSPPClientIO extends DSIO {
    private static final String TAG = "DSBTSPPClientIO";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Connects to the SPP service of the device at bluetoothAddress. A connection that is not
     * made within timeoutMs is given up (its socket closed). Returns false on failure.
     */
    public boolean Open(String bluetoothAddress, long timeoutMs) {
        Close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.e(TAG, "Open " + bluetoothAddress + " failed: no Bluetooth adapter");
            return false;
        }
        final BluetoothSocket socket;
        try {
            // A running discovery slows the connection down.
            adapter.cancelDiscovery();
            socket = adapter.getRemoteDevice(bluetoothAddress).createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + bluetoothAddress + " failed: " + e);
            return false;
        }
        // Whichever comes first, the end of connect or the timer, wins.
        final AtomicBoolean settled = new AtomicBoolean(false);
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (settled.compareAndSet(false, true)) {
                    CloseQuietly(socket);
                }
            }
        }, timeoutMs);
        try {
            socket.connect();
            if (!settled.compareAndSet(false, true)) {
                throw new IOException("not connected after " + timeoutMs + " ms");
            }
            AttachStreams(socket.getInputStream(), socket.getOutputStream(), socket);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + bluetoothAddress + " failed: " + e);
            CloseQuietly(socket);
            return false;
        } finally {
            timer.cancel();
        }
    }
}
