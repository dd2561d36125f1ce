package com.lvrenyang.dsio;

import java.io.ByteArrayOutputStream;

/**
 * In-memory IO: gathers what a screen builds, in order, so that it is sent in one piece. Nothing
 * is ever received.
 */
public class DSByteArrayListIO extends DSIO {
    private ByteArrayOutputStream writeBuffer = null;

    public void Open() {
        writeBuffer = new ByteArrayOutputStream();
    }

    @Override
    public boolean IsOpened() {
        return writeBuffer != null;
    }

    @Override
    public void Close() {
        writeBuffer = null;
    }

    @Override
    public int Write(byte[] data, int offset, int count) {
        if (writeBuffer == null) {
            return -1;
        }
        writeBuffer.write(data, offset, count);
        return count;
    }

    public byte[] GetWriteBufferByteArray() {
        return writeBuffer == null ? new byte[0] : writeBuffer.toByteArray();
    }
}
