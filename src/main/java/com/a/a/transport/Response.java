/*
 * Declares a transport reply with a code, body, abort and receive handling.
 */
package com.a.a.transport;

public interface Response {
	void abort();

	Request getBody();

	int getResponseCode();

	void receive(final Channel channel, final Request request, final byte[] data);

	void handle(Request request);
}
