package com.lvrenyang.dsprint;

import com.lvrenyang.dsio.DSIOCommonInterface;

/**
 * Label commands of the printer's page language: 1A op 00 then the arguments, numbers as 16-bit
 * little-endian. Ops: 'M' label mode (1 on, 0 off), 'C' calibrate, 'F' feed to the next label,
 * '[' page begin (x y width height, rotate as one byte), 'T' text (x y fontHeight mode, bytes, 00),
 * ']' page print (copies).
 */
public class DSLabelJPL {

    private static void Write(DSIOCommonInterface io, int op, int[] words, byte[] tail) {
        int size = 3 + words.length * 2 + (tail == null ? 0 : tail.length);
        byte[] data = new byte[size];
        data[0] = 0x1A;
        data[1] = (byte) op;
        data[2] = 0x00;
        for (int i = 0; i < words.length; i++) {
            data[3 + i * 2] = (byte) words[i];
            data[4 + i * 2] = (byte) (words[i] >> 8);
        }
        if (tail != null) {
            System.arraycopy(tail, 0, data, 3 + words.length * 2, tail.length);
        }
        io.Write(data, 0, data.length);
    }

    public static void EnableLabelMode(DSIOCommonInterface io) {
        Write(io, 'M', new int[0], new byte[]{1});
    }

    public static void DisableLabelMode(DSIOCommonInterface io) {
        Write(io, 'M', new int[0], new byte[]{0});
    }

    public static void CalibrateLabelPaper(DSIOCommonInterface io) {
        Write(io, 'C', new int[0], null);
    }

    public static void FeedLabelPaper(DSIOCommonInterface io) {
        Write(io, 'F', new int[0], null);
    }

    public static void PageBegin(DSIOCommonInterface io, int x, int y, int width, int height, int rotate) {
        Write(io, '[', new int[]{x, y, width, height}, new byte[]{(byte) rotate});
    }

    public static void DrawPlainText(DSIOCommonInterface io, int x, int y, int fontHeight, int mode, byte[] text) {
        byte[] tail = new byte[text.length + 1];
        System.arraycopy(text, 0, tail, 0, text.length);
        Write(io, 'T', new int[]{x, y, fontHeight, mode}, tail);
    }

    public static void PagePrint(DSIOCommonInterface io, int copies) {
        Write(io, ']', new int[]{copies}, null);
    }
}
