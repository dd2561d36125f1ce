package com.lvrenyang.dsio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP client connection to a network printer. Received bytes are read on a background thread
 * and handed to DSIO.
 */
public class DSTCPClientIO extends DSIO {
    private static final String TAG = "DSTCPClientIO";

    private volatile Socket socket = null;
    private volatile OutputStream outputStream = null;
    private volatile Thread readerThread = null;

    /**
     * Connects to ip:port, giving up after timeoutMs. Returns false when the connection fails.
     */
    public boolean Open(String ip, int port, int timeoutMs) {
        Close();
        Socket s = new Socket();
        InputStream in;
        OutputStream out;
        try {
            s.connect(new InetSocketAddress(ip, port), timeoutMs);
            in = s.getInputStream();
            out = s.getOutputStream();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Open " + ip + ":" + port + " failed: " + e);
            closeQuietly(s);
            return false;
        }
        synchronized (this) {
            socket = s;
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
            Socket s = socket;
            if (s == null) {
                return;
            }
            socket = null;
            outputStream = null;
            reader = readerThread;
            readerThread = null;
            // Closing the socket ends a read that is blocked in the reader thread.
            closeQuietly(s);
        }
        joinReader(reader);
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

    private Thread startReader(final Socket s, final InputStream in) {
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
                    // The socket was closed or the connection dropped.
                }
            }
        }, TAG + "-reader");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void joinReader(Thread reader) {
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // Nothing more to do.
        }
    }
}
