/*
 * Leaves strings made only of letters, digits, '.', '-' and '_' as they are. Any other string is
 * returned as the lowercase hex of its UTF-8 bytes, e.g. "a b" becomes "612062".
 */
package uni.dcloud.io.usbprinter.utils;

import java.io.UnsupportedEncodingException;

public class HexUtils {
	/**
	 * 转换为utf8串的16进制字符串
	 * */
	public static String toHexString(String s) {
        if(s == null) return null;
        if(s.matches("^[a-z0-9A-Z\\.\\-\\_]+$")) return s;
		String str = "";
		byte[] bs = null;
		try {
			bs = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String s4 = "";
		StringBuilder sb = new StringBuilder("");
		// Empty input fails the pattern and reaches here with no bytes, so it returns null.
		if (bs != null && bs.length > 0) {
			int ch;
			for (int i = 0; i < bs.length; i++) {
				ch = (bs[i] & 0xFF);
				s4 = Integer.toHexString(ch);
				// Single-digit values are padded, so byte 0x0A becomes "0a".
				if (s4.length() < 2) {
					sb.append(0);
				}
				sb.append(s4);
			}
			str = sb.toString();
		}
		else {
			str = null;
		}
		return str;
	}
}
