/*
 * Static helpers for converting between ints and four-byte big-endian arrays, and for padding
 * values into fixed-width strings.
 */
package com.dalteria.mybtchat.utils;

public class ConvertUtils {

	/**
	 * Reads the first four bytes as unsigned and combines them big-endian, undoing int2bytes:
	 * {0,0,1,2} gives 258, and four 0xFF bytes wrap to -1. A null or shorter array is caught and
	 * yields 0.
	 */
	public static int toInt(byte[] b) {
		int dataLen = 0;
		try {
			int[] tmpLen = new int[4];
			for (int i = 0; i < 4; i++) {
				tmpLen[i] = b[i];
				if (tmpLen[i] < 0) {
					tmpLen[i] = tmpLen[i] + 256;
				}
			}

			dataLen = ((tmpLen[0] * 256 + tmpLen[1]) * 256 + tmpLen[2]) * 256 + tmpLen[3];
			return dataLen;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataLen;
	}

	public static byte[] int2bytes(int num) {
        byte[] bytes = new byte[4];
        for(int i=0;i<4;i++) {
            int offset = (4-(i+1))*8;
            bytes[i] = (byte) ((num >>> offset) & 0xff);
        }
        return bytes;
    }

	public static String ObjectToString(Object obj) {
		return obj == null ? "" : String.valueOf(obj);
	}

	public static String getMsgLength(int num, int len) {
		String lh = "";
		String le = String.valueOf(num);
		int headlength = le.length();
		if (headlength != len) {
			if (headlength < len) {
				for (int i = len; i > headlength; i--) {
					lh = lh + "0";
				}
				le = lh + le;
			}
		}
		return le;
	}

	/**
	 * Pads to the width parsed from length. Type "int" pads zeros on the left, so "7" with "3"
	 * gives "007"; any other type pads spaces on the right. Longer values are returned unchanged.
	 */
	public static String setValue(String value, String length, String type) {
		int len = Integer.parseInt(length);
		int count = len - value.length();
		if (value.length() < len) {
			for (int i = 0; i < count; i++) {
				if ("int".equals(type)) {
					value = "0" + value;
				} else {
					value = value + " ";
				}
			}
		}

		return value;
	}

}
