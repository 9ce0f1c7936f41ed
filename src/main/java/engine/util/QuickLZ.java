package engine.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A small LZ77 compressor under the name the storage code uses. It reads only what it wrote
 * itself: a 4-byte big-endian length, then groups of a flag byte and up to 8 items; a set flag
 * bit is a 2-byte back reference (12-bit distance, 4-bit length - 3), a clear one a literal byte.
 */
public class QuickLZ {
	/**
	 * The level is accepted for the callers' sake; there is one level only.
	 */
	public static byte[] compress(byte[] src, int level) {
		int n = src.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream(n / 2 + 16);
		// The length goes first, big-endian; write keeps only the low 8 bits of each shifted
		// value, and decompress reads the four bytes back the same way.
		out.write(n >>> 24);
		out.write(n >>> 16);
		out.write(n >>> 8);
		out.write(n);
		// Position + 1 of the latest 3-byte sequence with each hash.
		int[] last = new int[4096];
		// A flag byte and up to 8 items of at most 2 bytes each: 1 + 8 * 2 = 17.
		byte[] group = new byte[17];
		int flags = 0, bit = 0, size = 1;
		for (int i = 0; i < n;) {
			int len = 0, dist = 0;
			if (i + 3 <= n) {
				// Hashes the next three bytes into 12 bits, one of the 4096 cells of last.
				int h = ((src[i] & 0xff) << 4 ^ (src[i + 1] & 0xff) << 2 ^ (src[i + 2] & 0xff) * 7) & 0xfff;
				// Cells hold position + 1, so 0 means no earlier sequence and c becomes -1.
				int c = last[h] - 1;
				last[h] = i + 1;
				// The distance has to fit in 12 bits, so it stays below 4096; c is always before
				// i.
				if (c >= 0 && i - c < 4096) {
					// At most 18 bytes, because the 4-bit field holds len - 3 up to 15. The match
					// may run past i into itself; decompress copies byte by byte, so the overlap
					// comes back right.
					while (len < 18 && i + len < n && src[c + len] == src[i + len])
						len++;
					dist = i - c;
				}
			}
			if (len >= 3) {
				// The high 8 bits of the distance; the next byte holds its low 4 bits above len -
				// 3. For distance 300 and length 5 the bytes are 0x12 and 0xC2.
				group[size++] = (byte) (dist >> 4);
				group[size++] = (byte) (dist << 4 | (len - 3));
				flags |= 1 << bit;
				i += len;
			} else {
				group[size++] = src[i++];
			}
			// A group is written after 8 items or at the end of the input; empty input gives the
			// 4-byte header only.
			if (++bit == 8 || i >= n) {
				group[0] = (byte) flags;
				out.write(group, 0, size);
				flags = 0;
				bit = 0;
				size = 1;
			}
		}
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] src) throws IOException {
		if (src.length < 4)
			throw new IOException("QuickLZ: no header");
		int n = (src[0] & 0xff) << 24 | (src[1] & 0xff) << 16 | (src[2] & 0xff) << 8 | (src[3] & 0xff);
		// Rejects a length that this input could not produce before anything is allocated; the
		// long product cannot overflow.
		if (n < 0 || n > (src.length - 4) * 18L)
			throw new IOException("QuickLZ: bad length " + n);
		byte[] dst = new byte[n];
		int p = 4, o = 0;
		try {
			while (o < n) {
				// The byte is sign-extended, but only its low 8 bits are tested.
				int flags = src[p++];
				for (int bit = 0; bit < 8 && o < n; bit++) {
					if ((flags & 1 << bit) == 0) {
						dst[o++] = src[p++];
						continue;
					}
					int dist = (src[p] & 0xff) << 4 | (src[p + 1] & 0xff) >> 4;
					int len = (src[p + 1] & 15) + 3;
					p += 2;
					// A reference must point into bytes already written and must not run past the
					// stated length.
					if (dist == 0 || dist > o || o + len > n)
						throw new IOException("QuickLZ: bad reference");
					for (int k = 0; k < len; k++, o++)
						dst[o] = dst[o - dist];
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Input that ends in the middle of a group runs off the array; that becomes an
			// IOException.
			throw new IOException("QuickLZ: data cut short");
		}
		return dst;
	}
}
