/*
 * A checked exception, with or without a message, that the other record store exceptions extend.
 */
package com.dorromex.store;

public class RecordStoreException extends Exception
{
	public RecordStoreException()
	{
	}

	public RecordStoreException(String message)
	{
		super(message);
	}
}
