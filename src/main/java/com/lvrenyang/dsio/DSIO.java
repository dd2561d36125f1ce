package com.lvrenyang.dsio;

import java.util.Arrays;

/**
 * Base of the port IOs. A bare DSIO is never open and writes nothing. Every chunk a port receives
 * goes through OnDataReceived: it is handed to the callback and kept for Read.
 */
public class DSIO implements DSIOCommonInterface {

    public interface DSIODataReceivedCallBack {
        void OnReceived(byte[] data);
    }

    private volatile DSIODataReceivedCallBack receivedCallBack;

    private final Object rxLock = new Object();
    private byte[] rxBuffer = new byte[1024];
    private int rxCount = 0;

    public boolean IsOpened() {
        return false;
    }

    public void Close() {
    }

    @Override
    public int Write(byte[] data, int offset, int count) {
        return -1;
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
