// Stands in for the native AutoReplyPrint library (a pure-Java replacement).
package com.bratatix.autoreplyprint;

import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-memory ports. A port is named by a Pointer whose value is only a key into a map; it is
 * never dereferenced.
 */
public class NZPrivate {
    public static final NZPrivate INSTANCE = new NZPrivate();

    /**
     * The open memory ports, by handle value. Shared with AutoReplyPrint.
     */
    static final Map<Long, MemoryPort> memoryPorts = new ConcurrentHashMap<>();

    private static final AtomicLong nextHandle = new AtomicLong(1);

    private NZPrivate() {
    }

    /**
     * Opens a memory port holding up to size bytes. Returns Pointer.NULL if size is not positive.
     */
    public Pointer CP_Port_OpenMemoryBuffer(int size) {
        if (size <= 0) {
            return Pointer.NULL;
        }
        long handle = nextHandle.getAndIncrement();
        memoryPorts.put(handle, new MemoryPort(size));
        return new Pointer(handle);
    }

    public static class CP_Port_GetMemoryBufferData_Helper {
        /**
         * A copy of the bytes written to the port, or null if the handle is not an open port.
         */
        public static byte[] GetMemoryBufferData(Pointer handle) {
            MemoryPort port = getPort(handle);
            if (port == null) {
                return null;
            }
            return port.getData();
        }
    }

    /**
     * The open port for handle, or null. A null handle has the value 0, which no port has.
     */
    static MemoryPort getPort(Pointer handle) {
        return memoryPorts.get(Pointer.nativeValue(handle));
    }

    /**
     * A byte buffer with a fixed capacity.
     */
    static class MemoryPort {
        private final int capacity;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        MemoryPort(int capacity) {
            this.capacity = capacity;
        }

        /**
         * Appends all of bytes, or nothing (returning false) if they would not fit.
         */
        synchronized boolean write(byte[] bytes) {
            if (bytes.length > capacity - data.size()) {
                return false;
            }
            data.write(bytes, 0, bytes.length);
            return true;
        }

        synchronized byte[] getData() {
            return data.toByteArray();
        }
    }
}
