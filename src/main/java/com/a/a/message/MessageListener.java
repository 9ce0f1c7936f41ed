/*
 * Declares an interface with no methods, so implementing it adds no obligations.
 */
package com.a.a.message;

public interface MessageListener {
}
