/*
 * Hashes a string's UTF-8 bytes with MD5 or SHA-256 and returns the digest as lowercase hex, or
 * null when encoding, algorithm lookup or digesting fails.
 */
package engine.util;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtils {
	private static String encrypt(String pass, String method) {
		try {
			byte[] passData = pass.getBytes("UTF-8");
			MessageDigest digest = MessageDigest.getInstance(method);
			digest.update(passData, 0, passData.length);
			// The 1024-byte buffer holds either digest; len is the real length (16 for MD5, 32 for
			// SHA-256), so only those bytes become hex.
			byte[] sha = new byte[1024];
			int len = digest.digest(sha, 0, sha.length);
			String shas = "";
			for (int i = 0; i < len; i++) {
				String n = Integer.toHexString(sha[i] & 0xff);
				// Pads one-digit values, e.g. byte 0x0a gives "0a", so each byte yields two
				// characters.
				if (n.length() == 1)
					shas += "0";
				shas += n;
			}
			return shas;
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException | DigestException e) {
			return null;
		}
	}

	public static String toMD5(String pass) {
		return encrypt(pass, "MD5");
	}

	public static String toSha256(String pass) {
		return encrypt(pass, "SHA-256");
	}
}
