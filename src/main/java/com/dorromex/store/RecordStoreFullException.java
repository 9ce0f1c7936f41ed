/*
 * A RecordStoreException subtype with only the implicit no-argument constructor, so it never
 * carries a message.
 */
package com.dorromex.store;

public class RecordStoreFullException extends RecordStoreException
{
}
