/*
 * A RecordStoreException subtype that can only be built without a message, through its default
 * constructor.
 */
package com.dorromex.store;

public class RecordStoreNotFoundException extends RecordStoreException
{
}
