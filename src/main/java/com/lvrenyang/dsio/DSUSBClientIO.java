package com.lvrenyang.dsio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * A USB printer reached through the first interface that has a bulk IN and a bulk OUT endpoint.
 * Writes are bulk transfers; received bytes come from an asynchronous request on the IN endpoint
 * that a background thread queues again and again.
 */
public class DSUSBClientIO extends DSIO {
    private static final String TAG = "DSUSBClientIO";

    /**
     * Action of the broadcast that tells the result of RequestUsbDevicePermission.
     */
    private static final String ACTION_USB_PERMISSION = "com.lvrenyang.dsio.USB_PERMISSION";

    /**
     * Largest bulk OUT transfer handed to the system at once.
     */
    private static final int MAX_WRITE_CHUNK = 16384;

    private static final int WRITE_TIMEOUT_MS = 5000;

    private volatile UsbDeviceConnection usbConnection = null;
    private volatile UsbInterface usbInterface = null;
    private volatile UsbEndpoint endpointOut = null;
    private volatile UsbRequest readRequest = null;
    private volatile Thread readerThread = null;

    public static boolean CheckUsbDevicePermission(UsbDevice device, Context context) {
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            return manager != null && manager.hasPermission(device);
        } catch (RuntimeException e) {
            Log.e(TAG, "CheckUsbDevicePermission failed: " + e);
            return false;
        }
    }

    /**
     * Shows the system dialog asking the user for access to device. Returns at once; the answer
     * comes later as an ACTION_USB_PERMISSION broadcast.
     */
    public static void RequestUsbDevicePermission(UsbDevice device, Context context) {
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            manager.requestPermission(device, permissionIntent);
        } catch (RuntimeException e) {
            Log.e(TAG, "RequestUsbDevicePermission failed: " + e);
        }
    }

    /**
     * Opens device and claims its printer interface. Returns false when the device cannot be
     * opened (no permission, for example) or has no interface with bulk IN and OUT endpoints.
     */
    public boolean Open(UsbDevice device, Context context) {
        Close();
        UsbDeviceConnection connection;
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            connection = manager.openDevice(device);
        } catch (RuntimeException e) {
            Log.e(TAG, "Open failed: " + e);
            return false;
        }
        if (connection == null) {
            Log.e(TAG, "Open failed: openDevice returned null");
            return false;
        }

        UsbInterface intf = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < device.getInterfaceCount() && intf == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint candidateIn = null;
            UsbEndpoint candidateOut = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && candidateIn == null) {
                    candidateIn = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && candidateOut == null) {
                    candidateOut = endpoint;
                }
            }
            if (candidateIn != null && candidateOut != null) {
                intf = candidate;
                in = candidateIn;
                out = candidateOut;
            }
        }
        if (intf == null) {
            Log.e(TAG, "Open failed: no interface with bulk IN and OUT endpoints");
            connection.close();
            return false;
        }
        if (!connection.claimInterface(intf, true)) {
            Log.e(TAG, "Open failed: claimInterface refused");
            connection.close();
            return false;
        }

        // The request is set up here rather than in the reader thread, so that it is already
        // listening when Open returns.
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, in)) {
            Log.e(TAG, "Open failed: cannot initialize the IN request");
            request.close();
            connection.releaseInterface(intf);
            connection.close();
            return false;
        }

        synchronized (this) {
            usbConnection = connection;
            usbInterface = intf;
            endpointOut = out;
            readRequest = request;
            readerThread = startReader(connection, request, in.getMaxPacketSize());
        }
        return true;
    }

    @Override
    public boolean IsOpened() {
        return usbConnection != null;
    }

    @Override
    public void Close() {
        Thread reader;
        synchronized (this) {
            UsbDeviceConnection connection = usbConnection;
            if (connection == null) {
                return;
            }
            UsbInterface intf = usbInterface;
            UsbRequest request = readRequest;
            usbConnection = null;
            usbInterface = null;
            endpointOut = null;
            readRequest = null;
            reader = readerThread;
            readerThread = null;
            // On a device, cancelling the request and closing the connection wake requestWait.
            // The interrupt wakes a reader that waits inside queue instead (Robolectric).
            if (reader != null) {
                reader.interrupt();
            }
            try {
                request.cancel();
            } catch (RuntimeException e) {
                Log.w(TAG, "cancel failed: " + e);
            }
            try {
                connection.releaseInterface(intf);
                connection.close();
            } catch (RuntimeException e) {
                Log.w(TAG, "Close failed: " + e);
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

    /**
     * Sends data in bulk transfers of at most 16 KiB. Returns count, or -1 when a transfer fails.
     */
    @Override
    public int Write(byte[] data, int offset, int count) {
        UsbDeviceConnection connection = usbConnection;
        UsbEndpoint out = endpointOut;
        if (connection == null || out == null) {
            return -1;
        }
        int sent = 0;
        while (sent < count) {
            int chunk = Math.min(count - sent, MAX_WRITE_CHUNK);
            int n = connection.bulkTransfer(out, data, offset + sent, chunk, WRITE_TIMEOUT_MS);
            if (n <= 0) {
                Log.e(TAG, "Write failed after " + sent + " of " + count + " bytes");
                return -1;
            }
            sent += n;
        }
        return sent;
    }

    /**
     * Queues the IN request, waits for it to complete and hands on what it got, until the port
     * is closed. The request is closed on the way out.
     */
    private Thread startReader(final UsbDeviceConnection connection, final UsbRequest request, int maxPacketSize) {
        final int bufferSize = Math.max(1, maxPacketSize);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                try {
                    while (usbConnection == connection) {
                        buffer.clear();
                        boolean queued;
                        if (Build.VERSION.SDK_INT >= 26) {
                            queued = request.queue(buffer);
                        } else {
                            queued = request.queue(buffer, bufferSize);
                        }
                        if (!queued) {
                            break;
                        }
                        UsbRequest done = connection.requestWait();
                        if (done == null || usbConnection != connection) {
                            break;
                        }
                        if (done == request) {
                            OnDataReceived(buffer.array(), 0, buffer.position());
                        }
                    }
                } catch (RuntimeException e) {
                    // The connection was closed under requestWait.
                } finally {
                    request.close();
                }
            }
        }, TAG + "-reader");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
