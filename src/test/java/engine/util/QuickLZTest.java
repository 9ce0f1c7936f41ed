/*
 * Round-trips empty, one-byte, random and repetitive input through QuickLZ at level 1. It also
 * checks that repetitive text shrinks below half its size and that a stream cut short raises
 * IOException.
 */
package engine.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class QuickLZTest {
	@Test
	public void compressDecompressRoundTrip() throws Exception {
		byte[] random = new byte[5000];
		new Random(1).nextBytes(random);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 300; i++)
			text.append("key").append(i % 17).append("=aaaaaaaaaaaaaaaaaaaaaaaaa\n");
		byte[] repeated = text.toString().getBytes();
		for (byte[] data : new byte[][] { {}, { 7 }, random, repeated }) {
			assertArrayEquals(data, QuickLZ.decompress(QuickLZ.compress(data, 1)));
		}
		assertTrue(QuickLZ.compress(repeated, 1).length < repeated.length / 2);
	}

	@Test(expected = IOException.class)
	public void cutDataIsRefused() throws Exception {
		byte[] packed = QuickLZ.compress("abcabcabcabcabc".getBytes(), 1);
		// Dropping the last two bytes must be detected instead of yielding partial output.
		QuickLZ.decompress(Arrays.copyOf(packed, packed.length - 2));
	}
}
