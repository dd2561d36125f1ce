package com.lvrenyang.dsprint;

import com.lvrenyang.dsio.DSIOCommonInterface;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The printer's own frames for what ESC/POS has no command for (communication test, parameter
 * block, label sensor study, network discovery). All numbers are little-endian.
 * <pre>
 * request   1F 1B 1F cmd lenL lenH payload
 * response  1F 1E cmd lenL lenH payload sum      sum = payload bytes added, low 8 bits
 * </pre>
 * Communication test: cmd 'C', no payload; the answer is ASCII text "name=value;name=value",
 * holding "ParamReadable=1" when the printer's parameters can be read.
 */
public class DSCommProto {
    static final int Cmd_CommTest = 'C';

    static byte[] BuildRequest(int cmd, byte[] payload) {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = 0x1F;
        frame[1] = 0x1B;
        frame[2] = 0x1F;
        frame[3] = (byte) cmd;
        frame[4] = (byte) payload.length;
        frame[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }

    static boolean WriteRequest(DSIOCommonInterface io, int cmd, byte[] payload) {
        byte[] frame = BuildRequest(cmd, payload);
        return io.Write(frame, 0, frame.length) == frame.length;
    }

    /**
     * The payload of the first complete response to cmd with a right sum in data[0..count), or
     * null when there is none.
     */
    static byte[] FindResponse(byte[] data, int count, int cmd) {
        for (int i = 0; i + 6 <= count; i++) {
            if (data[i] != 0x1F || data[i + 1] != 0x1E || data[i + 2] != (byte) cmd) {
                continue;
            }
            int len = (data[i + 3] & 0xFF) | ((data[i + 4] & 0xFF) << 8);
            if (i + 6 + len > count) {
                continue;
            }
            int sum = 0;
            for (int k = 0; k < len; k++) {
                sum += data[i + 5 + k] & 0xFF;
            }
            if ((byte) sum == data[i + 5 + len]) {
                byte[] payload = new byte[len];
                System.arraycopy(data, i + 5, payload, 0, len);
                return payload;
            }
        }
        return null;
    }

    /** Picks what a reader waits for out of all bytes received so far, or null. */
    interface Finder {
        byte[] Find(byte[] received);
    }

    /**
     * Reads until finder finds what it waits for. Null after timeout ms without it, or once the
     * port is closed.
     */
    static byte[] ReadUntil(DSIOCommonInterface io, int timeout, Finder finder) {
        long end = System.currentTimeMillis() + timeout;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            int n = io.Read(buffer, 0, buffer.length, (int) left);
            if (n < 0) {
                return null;
            }
            if (n > 0) {
                received.write(buffer, 0, n);
                byte[] found = finder.Find(received.toByteArray());
                if (found != null) {
                    return found;
                }
            }
        }
    }

    /**
     * The payload of a valid response to cmd, or null (see ReadUntil).
     */
    static byte[] ReadResponse(DSIOCommonInterface io, final int cmd, int timeout) {
        return ReadUntil(io, timeout, new Finder() {
            @Override
            public byte[] Find(byte[] received) {
                return FindResponse(received, received.length, cmd);
            }
        });
    }

    /**
     * Sends the communication test up to ntry times, waiting ms for each answer. Returns the
     * answer's text, or null when none came.
     */
    public static String CommTest(DSIOCommonInterface io, int ms, int ntry) {
        for (int i = 0; i < ntry; i++) {
            io.SkipAvailable();
            if (!WriteRequest(io, Cmd_CommTest, new byte[0])) {
                continue;
            }
            byte[] payload = ReadResponse(io, Cmd_CommTest, ms);
            if (payload != null) {
                return new String(payload, StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    public static boolean GetParamReadableFromCommTestResponse(String response) {
        if (response == null) {
            return false;
        }
        for (String field : response.split(";")) {
            if (field.trim().equals("ParamReadable=1")) {
                return true;
            }
        }
        return false;
    }
}
