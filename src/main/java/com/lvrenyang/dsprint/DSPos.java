package com.lvrenyang.dsprint;

import com.lvrenyang.dsio.DSIOCommonInterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * ESC/POS commands. Each builder writes its command to io; the queries also read the answer.
 */
public class DSPos {

    private static void Write(DSIOCommonInterface io, int... command) {
        byte[] data = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            data[i] = (byte) command[i];
        }
        io.Write(data, 0, data.length);
    }

    /** ESC @ */
    public static void Reset(DSIOCommonInterface io) {
        Write(io, 0x1B, 0x40);
    }

    /** ESC a n: 0 left, 1 center, 2 right. */
    public static void SetAlignment(DSIOCommonInterface io, int n) {
        Write(io, 0x1B, 0x61, n);
    }

    /** GS w n: module width of barcodes and QR codes. */
    public static void SetBarcodeUnitWidth(DSIOCommonInterface io, int n) {
        Write(io, 0x1D, 0x77, n);
    }

    /** GS h n, in dots. */
    public static void SetBarcodeHeight(DSIOCommonInterface io, int n) {
        Write(io, 0x1D, 0x68, n);
    }

    /** GS f n: font of the human readable text. */
    public static void SetBarcodeReadableTextFontType(DSIOCommonInterface io, int n) {
        Write(io, 0x1D, 0x66, n);
    }

    /** GS H n: 0 none, 1 above, 2 below, 3 both. */
    public static void SetBarcodeReadableTextPosition(DSIOCommonInterface io, int n) {
        Write(io, 0x1D, 0x48, n);
    }

    /**
     * GS k m n d1..dn with m 65 (UPC-A) to 73 (CODE128). CODE128 data needs a code set: "{B" is
     * put in front when the data names none.
     */
    public static void PrintBarcode(DSIOCommonInterface io, int type, String data) {
        if (type == 73 && !data.startsWith("{")) {
            data = "{B" + data;
        }
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        Write(io, 0x1D, 0x6B, type, bytes.length);
        io.Write(bytes, 0, bytes.length);
    }

    /** ESC J n: prints the buffer and feeds n dots, in steps of at most 255. */
    public static void FeedDots(DSIOCommonInterface io, int n) {
        do {
            int step = Math.min(n, 255);
            Write(io, 0x1B, 0x4A, step);
            n -= step;
        } while (n > 0);
    }

    /**
     * GS k 97 v r nL nH d1..dn: QR code of version v (0 picks the smallest that fits) and error
     * correction level r (1 L, 2 M, 3 Q, 4 H), its modules as wide as the last GS w set.
     */
    public static void PrintQrcode(DSIOCommonInterface io, int version, int eccLevel, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        Write(io, 0x1D, 0x6B, 0x61, version, eccLevel, bytes.length & 0xFF, bytes.length >> 8);
        io.Write(bytes, 0, bytes.length);
    }

    /** FS &: multi-byte characters on. */
    public static void SetMultiByteMode(DSIOCommonInterface io) {
        Write(io, 0x1C, 0x26);
    }

    /** FS C n: 0 GBK, 1 UTF-8. */
    public static void SetMultiByteEncoding(DSIOCommonInterface io, int n) {
        Write(io, 0x1C, 0x43, n);
    }

    /** ESC p m t1 t2: drawer 0 (pin 2) or 1 (pin 5), pulse on and off times in 2 ms units. */
    public static void KickDrawer(DSIOCommonInterface io, int drawer, int onMs, int offMs) {
        Write(io, 0x1B, 0x70, drawer, Math.min(onMs / 2, 255), Math.min(offMs / 2, 255));
    }

    /** ESC B n t: n beeps of t x 50 ms. */
    public static void Beep(DSIOCommonInterface io, int count, int ms) {
        Write(io, 0x1B, 0x42, count, Math.min(ms / 50, 255));
    }

    /** GS V 66 0: feeds to the cutter and cuts partially. */
    public static void FeedAndHalfCutPaper(DSIOCommonInterface io) {
        Write(io, 0x1D, 0x56, 0x42, 0x00);
    }

    /** GS V 0 */
    public static void FullCutPaper(DSIOCommonInterface io) {
        Write(io, 0x1D, 0x56, 0x00);
    }

    /** GS V 1 */
    public static void HalfCutPaper(DSIOCommonInterface io) {
        Write(io, 0x1D, 0x56, 0x01);
    }

    /**
     * DLE EOT 1, 2, 3 and 4 (printer, offline, error and paper status). Each answer byte has bits
     * 1 and 4 set and bits 0 and 7 clear. Returns the four bytes, or null when ntry tries of ms
     * each brought no valid answer.
     */
    public static byte[] QueryRTStatus(DSIOCommonInterface io, int ms, int ntry) {
        for (int i = 0; i < ntry; i++) {
            io.SkipAvailable();
            Write(io, 0x10, 0x04, 0x01, 0x10, 0x04, 0x02, 0x10, 0x04, 0x03, 0x10, 0x04, 0x04);
            byte[] status = DSCommProto.ReadUntil(io, ms, new DSCommProto.Finder() {
                @Override
                public byte[] Find(byte[] received) {
                    return received.length >= 4 ? Arrays.copyOf(received, 4) : null;
                }
            });
            boolean valid = status != null;
            for (int k = 0; valid && k < status.length; k++) {
                valid = (status[k] & 0x93) == 0x12;
            }
            if (valid) {
                return status;
            }
        }
        return null;
    }

    /**
     * GS ( H 6 0 48 48 d1..d4: asks the printer to answer 37 22 d1..d4 00 once everything sent
     * before it has printed. The ticket id is sent as four ASCII digits. True when that answer
     * comes within ms.
     */
    public static boolean QueryPrintResult(DSIOCommonInterface io, int ticketId, int ms) {
        byte[] id = String.format(Locale.ROOT, "%04d", ticketId % 10000).getBytes(StandardCharsets.US_ASCII);
        final byte[] expected = {0x37, 0x22, id[0], id[1], id[2], id[3], 0x00};
        io.SkipAvailable();
        Write(io, 0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30, id[0], id[1], id[2], id[3]);
        return DSCommProto.ReadUntil(io, ms, new DSCommProto.Finder() {
            @Override
            public byte[] Find(byte[] received) {
                return IndexOf(received, expected) >= 0 ? expected : null;
            }
        }) != null;
    }

    private static int IndexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int k = 0;
            while (k < pattern.length && data[i + k] == pattern[k]) {
                k++;
            }
            if (k == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
