package com.lvrenyang.dsprint;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The parameter block is a list of entries: id (1 byte), length (1 byte), value. Text values are
 * ASCII, numbers unsigned little-endian, the IP address four bytes.
 */
public class DSParamAnalyzer {

    private static final int TEXT = 0, NUMBER = 1, IP = 2;

    /** id, kind, section, name, section and name in Chinese */
    private static final Object[][] PARAMS = {
            {0x01, TEXT, "Printer", "Model", "打印机", "型号"},
            {0x02, TEXT, "Printer", "Firmware", "打印机", "固件版本"},
            {0x10, NUMBER, "Interface", "Baud rate", "接口", "波特率"},
            {0x11, IP, "Interface", "IP address", "接口", "IP地址"},
            {0x20, NUMBER, "Print", "Density", "打印", "打印浓度"},
            {0x21, NUMBER, "Print", "Speed", "打印", "打印速度"},
            {0x30, NUMBER, "Label", "Label mode", "标签", "标签模式"},
    };

    public static class ParamUtils {

        /**
         * One "name: value" line per entry. Null when the block is null or an entry runs past its
         * end.
         */
        public static String ParametersByteArrayToString(byte[] param) {
            return Analyze(param, false);
        }

        /**
         * The entries under "[section]" headings, with Chinese names.
         */
        public static String ParametersByteArrayToSectionDescValueString(byte[] param) {
            return Analyze(param, true);
        }
    }

    private static String Analyze(byte[] param, boolean sectioned) {
        if (param == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        String section = null;
        int i = 0;
        while (i < param.length) {
            if (i + 2 > param.length) {
                return null;
            }
            int id = param[i] & 0xFF;
            int len = param[i + 1] & 0xFF;
            if (i + 2 + len > param.length) {
                return null;
            }
            Object[] info = Find(id);
            String value = FormatValue(info == null ? -1 : (Integer) info[1], param, i + 2, len);
            if (value == null) {
                return null;
            }
            String name = info == null ? String.format(Locale.ROOT, "0x%02X", id) : (String) info[sectioned ? 5 : 3];
            if (sectioned) {
                String entrySection = info == null ? "其他" : (String) info[4];
                if (!entrySection.equals(section)) {
                    section = entrySection;
                    text.append('[').append(section).append("]\n");
                }
            }
            text.append(name).append(": ").append(value).append('\n');
            i += 2 + len;
        }
        return text.toString();
    }

    private static Object[] Find(int id) {
        for (Object[] info : PARAMS) {
            if ((Integer) info[0] == id) {
                return info;
            }
        }
        return null;
    }

    /**
     * Null when a number is longer than 4 bytes or an IP address isn't 4 bytes.
     */
    private static String FormatValue(int kind, byte[] data, int offset, int len) {
        if (kind == TEXT) {
            return new String(data, offset, len, StandardCharsets.US_ASCII);
        } else if (kind == NUMBER) {
            if (len > 4) {
                return null;
            }
            long value = 0;
            for (int k = len - 1; k >= 0; k--) {
                value = (value << 8) | (data[offset + k] & 0xFF);
            }
            return String.valueOf(value);
        } else if (kind == IP) {
            if (len != 4) {
                return null;
            }
            return (data[offset] & 0xFF) + "." + (data[offset + 1] & 0xFF) + "." + (data[offset + 2] & 0xFF) + "." + (data[offset + 3] & 0xFF);
        }
        StringBuilder hex = new StringBuilder();
        for (int k = 0; k < len; k++) {
            hex.append(String.format(Locale.ROOT, k == 0 ? "%02X" : " %02X", data[offset + k]));
        }
        return hex.toString();
    }
}
