/*
 * Do-nothing base for channel behaviour: every hook returns 0 or null or does nothing, and the
 * only state is a long offset with a getter and setter.
 */
package com.a.a.transport;

public class BaseChannel {
	private long offset;

	protected BaseChannel() {
	}

	/**
	 * Declared final, so subclasses cannot change its null result.
	 */
	public final Request getHead() {
		return null;
	}

	public int compare(Request firstRequest, Request secondRequest) {
		return 0;
	}

	public int compareWith(Request firstRequest, Request secondRequest, boolean ascending, boolean rotated) {
		return 0;
	}

	public int onStart(Response response) {
		return 0;
	}

	public int onEnd(Response response) {
		return 0;
	}

	public void onEvent(Request firstRequest, Request secondRequest) {

	}

	public int onCompare(Request firstRequest, Request secondRequest) {
		return 0;
	}

	public void onData(byte[] data) {
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}
}
