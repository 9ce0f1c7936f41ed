/*
 * A checked RecordStoreException subtype that can be built with or without a message.
 */
package com.dorromex.store;

public class InvalidRecordIDException extends RecordStoreException
{
	public InvalidRecordIDException()
	{
	}

	public InvalidRecordIDException(String message)
	{
		super(message);
	}
}
