/*
 * Declares a two-way cursor over the record ids or record bytes of a store. It can reset the
 * position to the start, rebuild its id list, and switch keepUpdated for automatic rebuilding when
 * the store changes.
 */
package com.dorromex.store;

public interface RecordEnumeration
{
  public abstract void setKeepUpdated(boolean keepUpdated);

  public abstract void destroy();

  public abstract int nextRecordId()
    throws InvalidRecordIDException;

  public abstract byte[] previousRecord()
    throws InvalidRecordIDException, RecordStoreNotOpenException;

  public abstract int previousRecordId()
    throws InvalidRecordIDException;

  public abstract boolean hasNextElement();

  public abstract boolean hasPreviousElement();

  public abstract void rebuild();

  public abstract boolean isKeptUpdated();

  public abstract int numRecords();

  public abstract byte[] nextRecord()
    throws InvalidRecordIDException, RecordStoreNotOpenException;

  public abstract void reset();
}
