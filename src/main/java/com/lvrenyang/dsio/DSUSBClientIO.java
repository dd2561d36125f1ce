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

import java.io.Closeable;
import java.nio.ByteBuffer;

/**
 * A USB printer reached through the first interface that has a bulk IN and a bulk OUT endpoint.
 * Writes are bulk transfers; received bytes come from an asynchronous request on the IN endpoint
 * that the reader thread queues again and again.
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
    private volatile UsbEndpoint endpointOut = null;

    public static boolean CheckUsbDevicePermission(UsbDevice device, Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager.hasPermission(device);
    }

    /**
     * Shows the system dialog asking the user for access to device. Returns at once; the answer
     * comes later as an ACTION_USB_PERMISSION broadcast.
     */
    public static void RequestUsbDevicePermission(UsbDevice device, Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Opens device and claims its printer interface. Returns false when the device cannot be
     * opened (no permission, for example) or has no interface with bulk IN and OUT endpoints.
     */
    public boolean Open(UsbDevice device, Context context) {
        Close();
        UsbInterface intf = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < device.getInterfaceCount() && intf == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            in = null;
            out = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && in == null) {
                    in = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && out == null) {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                intf = candidate;
            }
        }
        if (intf == null) {
            Log.e(TAG, "Open failed: no interface with bulk IN and OUT endpoints");
            return false;
        }
        final UsbDeviceConnection connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device);
        if (connection == null) {
            Log.e(TAG, "Open failed: openDevice returned null");
            return false;
        }
        // The request is set up before Open returns, so that it is already listening.
        final UsbRequest request = new UsbRequest();
        if (!connection.claimInterface(intf, true) || !request.initialize(connection, in)) {
            Log.e(TAG, "Open failed: cannot claim the interface or set up the IN request");
            request.close();
            connection.close();
            return false;
        }
        usbConnection = connection;
        endpointOut = out;
        final UsbInterface claimed = intf;
        final int packetSize = Math.max(1, in.getMaxPacketSize());
        AttachReader(new ReadLoop() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(packetSize);
                try {
                    while (IsOpened()) {
                        buffer.clear();
                        boolean queued = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? request.queue(buffer) : request.queue(buffer, packetSize);
                        if (!queued || connection.requestWait() != request) {
                            break;
                        }
                        OnDataReceived(buffer.array(), 0, buffer.position());
                    }
                } finally {
                    request.close();
                }
            }
        }, new Closeable() {
            // On a device, cancelling the request and closing the connection wake requestWait.
            @Override
            public void close() {
                request.cancel();
                connection.releaseInterface(claimed);
                connection.close();
            }
        });
        return true;
    }

    /**
     * Sends data in bulk transfers of at most 16 KiB. Returns count, or -1 when a transfer fails.
     */
    @Override
    public int Write(byte[] data, int offset, int count) {
        if (!IsOpened()) {
            return -1;
        }
        int sent = 0;
        while (sent < count) {
            int chunk = Math.min(count - sent, MAX_WRITE_CHUNK);
            int n = usbConnection.bulkTransfer(endpointOut, data, offset + sent, chunk, WRITE_TIMEOUT_MS);
            if (n <= 0) {
                Log.e(TAG, "Write failed after " + sent + " of " + count + " bytes");
                return -1;
            }
            sent += n;
        }
        return sent;
    }
}
