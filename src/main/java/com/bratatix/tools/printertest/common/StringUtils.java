/*
 * Turns text into bytes by keeping only hex digit characters and packing each pair, high digit
 * first, into one byte.
 */
package com.bratatix.tools.printertest.common;

public class StringUtils {
	/**
	 *将16进制字符串转换成字节数组
	 */
	public static byte[] HexStringToByteArray(String s) {   
        int len = s.length();  
        //清除非16进制字符
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < len;i++) {
        	char c = s.charAt(i);

        	if((c >= '0' && c<='9' ) || (c >= 'a' && c<='f') || (c >= 'A' && c<='F'))   {  
        		builder.append(c);
        	}
        }       

        len = builder.length();
        byte[] data = new byte[len / 2];  
        // An odd digit count drops the last digit, so "AB C" yields the single byte 0xAB.
        for (int i = 0; i + 1 < len; i += 2) {  
            data[i / 2] = (byte) ((Character.digit(builder.charAt(i), 16) << 4)  
                                 + Character.digit(builder.charAt(i+1), 16));  
        }  
        return data;  
    }  
}
