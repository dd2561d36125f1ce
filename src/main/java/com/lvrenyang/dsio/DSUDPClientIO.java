package com.lvrenyang.dsio;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * A UDP socket that sends every Write as one datagram to a fixed destination. Datagrams received
 * from any sender are handed to DSIO by a background thread.
 */
public class DSUDPClientIO extends DSIO {
    private static final String TAG = "DSUDPClientIO";

    private volatile DatagramSocket socket = null;
    private volatile InetSocketAddress destination = null;
    private volatile Thread readerThread = null;

    /**
     * Binds to localIp:localPort (port 0 picks a free one) and sends to destIp:destPort. Returns
     * false when the socket cannot be created.
     */
    public boolean Open(String localIp, int localPort, String destIp, int destPort) {
        Close();
        DatagramSocket s;
        InetSocketAddress dest;
        try {
            dest = new InetSocketAddress(destIp, destPort);
            if (dest.isUnresolved()) {
                throw new IOException("unresolved address " + destIp);
            }
            s = new DatagramSocket(new InetSocketAddress(localIp, localPort));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + localIp + ":" + localPort + " -> " + destIp + ":" + destPort + " failed: " + e);
            return false;
        }
        synchronized (this) {
            socket = s;
            destination = dest;
            readerThread = startReader(s);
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
            DatagramSocket s = socket;
            if (s == null) {
                return;
            }
            socket = null;
            destination = null;
            reader = readerThread;
            readerThread = null;
            // Closing the socket ends a receive that is blocked in the reader thread.
            s.close();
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
        DatagramSocket s = socket;
        InetSocketAddress dest = destination;
        if (s == null || dest == null) {
            return -1;
        }
        try {
            s.send(new DatagramPacket(data, offset, count, dest));
            return count;
        } catch (IOException e) {
            Log.e(TAG, "Write failed: " + e);
            return -1;
        }
    }

    private Thread startReader(final DatagramSocket s) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    while (socket == s) {
                        // receive shortens the packet length to the datagram it got.
                        packet.setLength(buffer.length);
                        s.receive(packet);
                        if (socket == s) {
                            OnDataReceived(buffer, 0, packet.getLength());
                        }
                    }
                } catch (IOException e) {
                    // The socket was closed.
                }
            }
        }, TAG + "-reader");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
