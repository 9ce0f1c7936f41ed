/*
 * Declares a holder for two byte arrays, with separate getters for each.
 */
package com.a.a.transport;

public class ByteBlock {
	private byte[] first;
	private byte[] second;

	public ByteBlock(final byte[] first, final byte[] second) {
	}

	public byte[] getFirst() {
		return first;
	}

	public byte[] getSecond() {
		return second;
	}
}
