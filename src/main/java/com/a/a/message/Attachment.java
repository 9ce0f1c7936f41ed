/*
 * Declares a message whose content is a raw byte array, read and replaced whole.
 */
package com.a.a.message;

public interface Attachment extends Message {
	byte[] getBytes();

	void setBytes(final byte[] bytes);
}
