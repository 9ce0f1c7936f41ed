/*
 * Returns a 32-character lowercase hex MD5 of a string, or an empty string when no MD5 digest is
 * available.
 */
package com.a.a.sign;

import java.security.MessageDigest;

public final class Md5Util {
	public static String md5Hex(String source) {
		StringBuffer buffer = new StringBuffer();
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is truncated to its low byte before hashing
		char[] chars = source.toCharArray();
		// e.g. U+4E2D keeps only 0x2D, so text beyond Latin-1 does not hash like its UTF-8 bytes.
		byte[] bytes = new byte[chars.length];
		for (int j = 0; j < chars.length; j++) {
			bytes[j] = (byte) chars[j];
		}
		byte[] digest = messageDigest.digest(bytes);
		for (int i = 0; i < digest.length; i++) {
			int t = digest[i] & 0xff;
			// Pads bytes below 16, e.g. 0x0a becomes "0a", to keep two digits per byte.
			if (t < 16) {
				buffer.append("0");
			}
			buffer.append(Integer.toHexString(t));
		}
		return buffer.toString();
	}
}
