package com.lvrenyang.dsprint;

import com.lvrenyang.dsio.DSIOCommonInterface;

/**
 * Reads the printer's parameter block: DSCommProto's request cmd 'P' without payload, answered
 * by cmd 'P' whose payload is the block (its layout is in DSParamAnalyzer).
 */
public class DSParamReader {
    static final int Cmd_ReadParameters = 'P';

    /**
     * The block, or null when no valid answer came within ms.
     */
    public static byte[] ReadAllParametersByteArray(DSIOCommonInterface io, int ms) {
        io.SkipAvailable();
        if (!DSCommProto.WriteRequest(io, Cmd_ReadParameters, new byte[0])) {
            return null;
        }
        return DSCommProto.ReadResponse(io, Cmd_ReadParameters, ms);
    }
}
