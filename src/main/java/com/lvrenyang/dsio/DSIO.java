package com.lvrenyang.dsio;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Base of the port IOs. A bare DSIO is never open and writes nothing. Every chunk a port receives
 * goes through OnDataReceived: it is handed to the callback and kept for Read. A port opens by
 * handing its reader and what Close must close to AttachReader; one that talks through a pair of
 * streams hands them to AttachStreams and needs nothing else.
 */
public class DSIO implements DSIOCommonInterface {

    public interface DSIODataReceivedCallBack {
        void OnReceived(byte[] data);
    }

    private volatile DSIODataReceivedCallBack receivedCallBack;

    private final Object rxLock = new Object();
    private byte[] rxBuffer = new byte[1024];
    private int rxCount = 0;

    /**
     * What a port's reader thread runs: it receives until the port closes and hands every chunk
     * to OnDataReceived.
     */
    protected interface ReadLoop {
        void run() throws IOException;
    }

    private volatile boolean opened = false;
    private volatile OutputStream outputStream;
    private Closeable[] portResources;
    private Thread readerThread;

    public boolean IsOpened() {
        return opened;
    }

    /**
     * Safe to call twice and from any thread. Closing the resources ends a read blocked in the
     * reader thread; the interrupt ends one that does not notice the close.
     */
    public void Close() {
        Thread reader;
        synchronized (this) {
            if (!opened) {
                return;
            }
            opened = false;
            outputStream = null;
            for (Closeable resource : portResources) {
                CloseQuietly(resource);
            }
            reader = readerThread;
            reader.interrupt();
        }
        if (reader != Thread.currentThread()) {
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Writes to the stream given to AttachStreams. Returns count, or -1 when the port is closed
     * or the write failed.
     */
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
            return -1;
        }
    }

    /**
     * Opens the port: a thread runs readLoop until Close closes the resources.
     */
    protected synchronized void AttachReader(final ReadLoop readLoop, Closeable... resources) {
        opened = true;
        portResources = resources;
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readLoop.run();
                } catch (IOException | RuntimeException e) {
                    // closed
                }
            }
        });
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Opens the port on a pair of streams: writes go to out, and what in receives is handed on.
     */
    protected void AttachStreams(final InputStream in, OutputStream out, Closeable... resources) {
        outputStream = out;
        AttachReader(new ReadLoop() {
            @Override
            public void run() throws IOException {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    OnDataReceived(buffer, 0, n);
                }
            }
        }, resources);
    }

    protected static void CloseQuietly(Closeable resource) {
        try {
            resource.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }

    public void SetReceivedCallback(DSIODataReceivedCallBack callBack) {
        receivedCallBack = callBack;
    }

    @Override
    public int Read(byte[] buffer, int offset, int count, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (rxLock) {
            while (rxCount == 0) {
                if (!IsOpened()) {
                    return -1;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return 0;
                }
                try {
                    // Short waits, so that a reader notices a close from another thread.
                    rxLock.wait(Math.min(left, 50));
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            int n = Math.min(count, rxCount);
            System.arraycopy(rxBuffer, 0, buffer, offset, n);
            System.arraycopy(rxBuffer, n, rxBuffer, 0, rxCount - n);
            rxCount -= n;
            return n;
        }
    }

    @Override
    public void SkipAvailable() {
        synchronized (rxLock) {
            rxCount = 0;
        }
    }

    /**
     * Called by a port's reader with each chunk it received.
     */
    protected void OnDataReceived(byte[] data, int offset, int count) {
        if (count <= 0) {
            return;
        }
        byte[] chunk = Arrays.copyOfRange(data, offset, offset + count);
        synchronized (rxLock) {
            if (rxCount + count > rxBuffer.length) {
                rxBuffer = Arrays.copyOf(rxBuffer, Math.max(rxBuffer.length * 2, rxCount + count));
            }
            System.arraycopy(chunk, 0, rxBuffer, rxCount, count);
            rxCount += count;
            rxLock.notifyAll();
        }
        DSIODataReceivedCallBack callBack = receivedCallBack;
        if (callBack != null) {
            callBack.OnReceived(chunk);
        }
    }
}
