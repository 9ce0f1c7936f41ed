/*
 * Callbacks for a record being added, changed or deleted, each given the store and the record id.
 */
package com.dorromex.store;

public interface RecordListener
{
	public abstract void recordAdded(RecordStore recordStore, int recordId);

	public abstract void recordChanged(RecordStore recordStore, int recordId);

	public abstract void recordDeleted(RecordStore recordStore, int recordId);
}
