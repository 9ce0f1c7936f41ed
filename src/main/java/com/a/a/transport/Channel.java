/*
 * Declares a transport endpoint that opens, prepares and closes requests, produces read and write
 * responses, transfers data to another channel, keeps a long offset and registers listeners.
 */
package com.a.a.transport;

public interface Channel {
	long getOffset();

	Request open(final Request request);

	Request openWith(final Request request, final boolean started, final boolean suspended);

	void transfer(final Channel channel, final Request request, final byte[] data);

	Request prepare(final Request request);

	Request close(final Request request);

	Response read(final Request request);

	Response write(final Request request);

	Request getHead();

	void setOffset(long offset);

	void register(Listener listener);
}
