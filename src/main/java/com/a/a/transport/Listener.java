/*
 * Declares an empty interface, so any class can implement it without adding methods.
 */
package com.a.a.transport;

public interface Listener {
}
