package com.lvrenyang.dsio;

/**
 * What every SDK helper takes: a real port or the in-memory IO.
 */
public interface DSIOCommonInterface {
    /**
     * Returns the number of bytes accepted, or -1 when nothing could be written.
     */
    int Write(byte[] data, int offset, int count);

    /**
     * Waits up to timeout ms for received bytes and copies at most count of them. Returns the
     * number copied, 0 when nothing arrived in time, -1 once the port is closed.
     */
    int Read(byte[] buffer, int offset, int count, int timeout);

    /**
     * Drops the bytes received so far, so that a query reads only its own answer.
     */
    void SkipAvailable();
}
