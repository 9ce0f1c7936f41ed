/*
 * Reads an input stream to its end into one byte array, copying up to 4096 bytes at a time.
 */
package engine.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 操作Stream的工具类。
 */
public class IOUtils {
	/**
	 * 将InputStream中的数据转为byte[]。
	 */
	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// read returns -1 only at end of stream; the stream is left open.
		while (-1 != (len = is.read(buf))) {
			baos.write(buf, 0, len);
		}
		return baos.toByteArray();
	}
}
