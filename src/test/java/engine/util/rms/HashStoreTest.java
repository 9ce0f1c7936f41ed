/*
 * Round-trips a HashStore of mixed types through save and load, comparing the text forms and each
 * typed getter. A second test checks that the text form does not depend on the order of the puts.
 */
package engine.util.rms;

import static org.junit.Assert.*;

import org.junit.Test;

public class HashStoreTest {
	/**
	 * Separators, a backslash, a newline, a tab, '#' and a non-ASCII character must all survive
	 * save and load unchanged.
	 */
	private static final String TEXT = " a=b:c\\\n\t#\u4e2d!";

	@Test
	public void saveLoadRoundTrip() throws Exception {
		HashStore h = new HashStore();
		h.putString("k y#", TEXT);
		h.putLong("l", 1L << 40);
		h.putBoolean("b", true);
		h.putByte("y", (byte) -3);
		// A null row and an empty row must stay distinct after loading.
		h.putArray("a", new int[][] { { 1, -2 }, null, {} });
		h.putArray("s", new String[] { "x,1:]", null, "" });
		HashStore r = new HashStore();
		r.load(h.save());
		assertEquals(h.toString(), r.toString());
		assertEquals(TEXT, r.getString("k y#", null));
		assertEquals(1L << 40, r.getLong("l", 0));
		assertTrue(r.getBoolean("b", false));
		assertEquals(-3, r.getByte("y", (byte) 0));
		assertEquals(7, r.getInt("absent", 7));
		assertArrayEquals(new int[][] { { 1, -2 }, null, {} }, (int[][]) r.getArray("a", int[][].class));
		assertArrayEquals(new String[] { "x,1:]", null, "" }, (String[]) r.getArray("s", String[].class));
		// Passing an array fills it in place: the stored row {1, -2} overwrites the first two
		// cells, and the third cell keeps its 9.
		int[][] target = { { 0, 0, 9 } };
		r.getArray("a", target);
		assertArrayEquals(new int[] { 1, -2, 9 }, target[0]);
	}

	@Test
	public void textDoesNotDependOnInsertionOrder() {
		HashStore a = new HashStore();
		a.putInt("1", 1);
		a.putInt("2", 2);
		HashStore b = new HashStore();
		b.putInt("2", 2);
		b.putInt("1", 1);
		assertEquals(a.toString(), b.toString());
	}
}
