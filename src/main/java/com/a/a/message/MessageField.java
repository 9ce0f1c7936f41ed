/*
 * Declares a message that carries a single string value, with get and set.
 */
package com.a.a.message;

public interface MessageField extends Message {
	public void setValue(String value);

	public String getValue();
}
