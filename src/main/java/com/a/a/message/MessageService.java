/*
 * Declares a message connection in the J2ME Generic Connection Framework that creates, sends,
 * delivers, receives and looks up messages and registers listeners; send and receive can fail with
 * InterruptedIOException.
 */
package com.a.a.message;

import javax.microedition.io.Connection;

import java.io.InterruptedIOException;

public interface MessageService extends Connection {
	String BINARY_MESSAGE = "binary";

	String MULTIPART_MESSAGE = "multipart";

	String TEXT_MESSAGE = "text";

	void send(Message message) throws InterruptedIOException;

	void addListener(MessageListener listener);

	int deliver(Message message);

	Message findMessage(String messageType);

	Message receive() throws InterruptedIOException;

	Message create(String contentType, String messageType);
}
