/*
 * Tests the SDK's query and parsing calls without a device by feeding them canned replies through
 * AnsweringIO. Each write an SDK call makes is answered at once with fixed bytes, so a call either
 * finds a valid reply or waits out its timeout. The failure cases use 50 ms to keep those waits
 * short. frame builds the 1F 1E reply frames that the SDK's own commands expect, and bytes turns
 * int literals into a byte array.
 */
package com.lvrenyang.dsprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lvrenyang.dsio.DSIO;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The SDK's query parsing and error paths, over a port that answers each write. */
public class DSProtocolTest {

    /** An open port that answers every write with the prepared bytes (none: silence). */
    static class AnsweringIO extends DSIO {
        /**
         * The same bytes are replayed on every write, so a call that writes twice receives them
         * twice.
         */
        final byte[] answer;
        /**
         * Cleared by Close and reported by IsOpened; the last test relies on this to end Read
         * early.
         */
        boolean open = true;

        AnsweringIO(byte[] answer) {
            this.answer = answer;
        }

        @Override
        public boolean IsOpened() {
            return open;
        }

        @Override
        public void Close() {
            open = false;
        }

        @Override
        public int Write(byte[] data, int offset, int count) {
            // Hands the answer to OnDataReceived before returning, as if the device replied
            // instantly to whatever was written.
            OnDataReceived(answer, 0, answer.length);
            return count;
        }
    }

    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** A response frame 1F 1E cmd len payload sum, with the sum changed by sumError. */
    static byte[] frame(int cmd, byte[] payload, int sumError) {
        // Six framing bytes: 1F, 1E, cmd, length low, length high (left 0, so payloads must stay
        // under 256 bytes), and the trailing sum.
        byte[] data = new byte[6 + payload.length];
        data[0] = 0x1F;
        data[1] = 0x1E;
        data[2] = (byte) cmd;
        data[3] = (byte) payload.length;
        int sum = sumError;
        for (int i = 0; i < payload.length; i++) {
            data[5 + i] = payload[i];
            sum += payload[i] & 0xFF;
        }
        // Only the low byte of the sum is sent; with sumError 1 it is one higher than the
        // payload's sum, which the SDK must reject.
        data[5 + payload.length] = (byte) sum;
        return data;
    }

    @Test
    public void commTestAndParamReadable() {
        byte[] text = "Model=X;ParamReadable=1".getBytes(StandardCharsets.US_ASCII);
        assertEquals("Model=X;ParamReadable=1", DSCommProto.CommTest(new AnsweringIO(frame('C', text, 0)), 500, 2));
        // Silence and a bad checksum both give null.
        assertNull(DSCommProto.CommTest(new AnsweringIO(new byte[0]), 50, 2));
        assertNull(DSCommProto.CommTest(new AnsweringIO(frame('C', text, 1)), 50, 2));

        assertTrue(DSCommProto.GetParamReadableFromCommTestResponse("Model=X;ParamReadable=1"));
        // The value must be exactly 1; "10" does not count.
        assertFalse(DSCommProto.GetParamReadableFromCommTestResponse("ParamReadable=10"));
        assertFalse(DSCommProto.GetParamReadableFromCommTestResponse(null));
    }

    @Test
    public void realTimeStatusAndPrintResult() {
        byte[] status = bytes(0x12, 0x16, 0x32, 0x7E);
        // A well-formed four-byte status comes back unchanged; the next three answers (third byte
        // 13, third byte 92, or only three bytes) are refused.
        assertArrayEquals(status, DSPos.QueryRTStatus(new AnsweringIO(status), 500, 1));
        assertNull(DSPos.QueryRTStatus(new AnsweringIO(bytes(0x12, 0x12, 0x13, 0x12)), 50, 1));
        assertNull(DSPos.QueryRTStatus(new AnsweringIO(bytes(0x12, 0x12, 0x92, 0x12)), 50, 1));
        assertNull(DSPos.QueryRTStatus(new AnsweringIO(bytes(0x12, 0x12, 0x12)), 50, 1));

        // 37 22, the four ASCII digits of the job id, then 00; id 43 does not match "0042", so the
        // second query fails.
        byte[] done = bytes(0x37, 0x22, '0', '0', '4', '2', 0x00);
        assertTrue(DSPos.QueryPrintResult(new AnsweringIO(done), 42, 500));
        assertFalse(DSPos.QueryPrintResult(new AnsweringIO(done), 43, 50));
    }

    @Test
    public void parameterBlocks() {
        // Entries are id, length, value: 01 is the model "P1"; 10 is the baud, 00 C2 01 read low
        // byte first = 0x01C200 = 115200; 11 is an IPv4 address; 7A has no name and is shown in
        // hex.
        byte[] block = bytes(0x01, 2, 'P', '1', 0x10, 3, 0x00, 0xC2, 0x01, 0x11, 4, 192, 168, 1, 9, 0x7A, 2, 0xAB, 0x01);
        assertEquals("Model: P1\nBaud rate: 115200\nIP address: 192.168.1.9\n0x7A: AB 01\n",
                DSParamAnalyzer.ParamUtils.ParametersByteArrayToString(block));
        assertEquals("[打印机]\n型号: P1\n[接口]\n波特率: 115200\nIP地址: 192.168.1.9\n[其他]\n0x7A: AB 01\n",
                DSParamAnalyzer.ParamUtils.ParametersByteArrayToSectionDescValueString(block));
        // A declared length of 5 with only one byte present makes the whole block null.
        assertNull(DSParamAnalyzer.ParamUtils.ParametersByteArrayToString(bytes(0x01, 5, 'P')));
    }

    @Test
    public void labelSensorStrength() {
        // Payload 00 then 2C 01: the strength is 0x012C = 300, read low byte first.
        AnsweringIO io = new AnsweringIO(frame(0x6C, bytes(0x00, 0x2C, 0x01), 0));
        DSSet.Setting_Label_StudyLabelSensor_6C00(io);
        assertEquals("6C00 strength: 300", DSSet.Setting_Label_ReadStudyLabelStrengthResult(io));
        // Without the high byte, the result is null.
        io = new AnsweringIO(frame(0x6C, bytes(0x00, 0x2C), 0));
        DSSet.Setting_Label_StudyLabelSensor_6C00(io);
        assertNull(DSSet.Setting_Label_ReadStudyLabelStrengthResult(io));
    }

    @Test
    public void readEndsOnceThePortIsClosed() {
        AnsweringIO io = new AnsweringIO(new byte[0]);
        io.Close();
        long start = System.currentTimeMillis();
        // A closed port returns -1 right away instead of waiting out the 5000 ms timeout, and the
        // elapsed-time check holds it under a second.
        assertEquals(-1, io.Read(new byte[4], 0, 4, 5000));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
