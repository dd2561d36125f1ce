package com.lvrenyang.dsio;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP client connection to a network printer.
 */
public class DSTCPClientIO extends DSIO {
    private static final String TAG = "DSTCPClientIO";

    /**
     * Connects to ip:port, giving up after timeoutMs. Returns false when the connection fails.
     */
    public boolean Open(String ip, int port, int timeoutMs) {
        Close();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            AttachStreams(socket.getInputStream(), socket.getOutputStream(), socket);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + ip + ":" + port + " failed: " + e);
            CloseQuietly(socket);
            return false;
        }
    }
}
