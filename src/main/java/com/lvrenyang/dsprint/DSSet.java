package com.lvrenyang.dsprint;

import com.lvrenyang.dsio.DSIOCommonInterface;

import java.util.Locale;

/**
 * Printer settings. The label sensor study is DSCommProto's request cmd 0x6C with one payload
 * byte, the study mode 00 or FE; the printer answers cmd 0x6C with payload mode, strength
 * (16-bit) once the study is done.
 */
public class DSSet {
    static final int Cmd_StudyLabelSensor = 0x6C;

    public static void Setting_Label_StudyLabelSensor_6C00(DSIOCommonInterface io) {
        DSCommProto.WriteRequest(io, Cmd_StudyLabelSensor, new byte[]{0x00});
    }

    public static void Setting_Label_StudyLabelSensor_6CFE(DSIOCommonInterface io) {
        DSCommProto.WriteRequest(io, Cmd_StudyLabelSensor, new byte[]{(byte) 0xFE});
    }

    /**
     * Waits up to 3 s for the study's answer. Returns it as text such as "6C00 strength: 120",
     * or null.
     */
    public static String Setting_Label_ReadStudyLabelStrengthResult(DSIOCommonInterface io) {
        byte[] payload = DSCommProto.ReadResponse(io, Cmd_StudyLabelSensor, 3000);
        if (payload == null || payload.length != 3) {
            return null;
        }
        int strength = (payload[1] & 0xFF) | ((payload[2] & 0xFF) << 8);
        return String.format(Locale.ROOT, "6C%02X strength: %d", payload[0] & 0xFF, strength);
    }
}
