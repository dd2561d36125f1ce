package com.lvrenyang.dsio;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * A UDP socket that sends every Write as one datagram to a fixed destination. Datagrams received
 * from any sender are handed on.
 */
public class DSUDPClientIO extends DSIO {
    private static final String TAG = "DSUDPClientIO";

    private volatile DatagramSocket socket = null;
    private volatile InetSocketAddress destination = null;

    /**
     * Binds to localIp:localPort (port 0 picks a free one) and sends to destIp:destPort. Returns
     * false when the socket cannot be created.
     */
    public boolean Open(String localIp, int localPort, String destIp, int destPort) {
        Close();
        try {
            InetSocketAddress dest = new InetSocketAddress(destIp, destPort);
            if (dest.isUnresolved()) {
                throw new IOException("unresolved address " + destIp);
            }
            final DatagramSocket s = new DatagramSocket(new InetSocketAddress(localIp, localPort));
            socket = s;
            destination = dest;
            AttachReader(new ReadLoop() {
                @Override
                public void run() throws IOException {
                    byte[] buffer = new byte[65536];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    while (IsOpened()) {
                        // receive shortens the packet length to the datagram it got.
                        packet.setLength(buffer.length);
                        s.receive(packet);
                        OnDataReceived(buffer, 0, packet.getLength());
                    }
                }
            }, s);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + localIp + ":" + localPort + " -> " + destIp + ":" + destPort + " failed: " + e);
            return false;
        }
    }

    @Override
    public int Write(byte[] data, int offset, int count) {
        if (!IsOpened()) {
            return -1;
        }
        try {
            socket.send(new DatagramPacket(data, offset, count, destination));
            return count;
        } catch (IOException e) {
            Log.e(TAG, "Write failed: " + e);
            return -1;
        }
    }
}
