/*
 * Declares a message that carries a string address, which can be both read and set.
 */
package com.a.a.message;

public interface Message {
	String getAddress();

	void setAddress(String address);
}
