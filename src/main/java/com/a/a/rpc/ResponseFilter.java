/*
 * Declares one callback that takes any response value and returns nothing.
 */
package com.a.a.rpc;

public interface ResponseFilter {
	void signResponse(Object responseValue);
}
