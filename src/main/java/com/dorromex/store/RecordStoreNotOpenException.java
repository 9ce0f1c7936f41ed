/*
 * A RecordStoreException subtype that has no constructor taking a message, so its type is its only
 * information.
 */
package com.dorromex.store;

public class RecordStoreNotOpenException extends RecordStoreException
{
}
