/*
 * Keeps a named store of byte-array records in memory and mirrors it to a file named with the
 * "rms_" prefix plus the store name, through FileManager. Each open builds a new instance from
 * that file, or writes an empty one. Every add, set or delete rewrites the whole file with a
 * bumped version and an MD5 sign. Most read methods first call reloadIfStale, so a newer version
 * written by another instance replaces the in-memory map. Listeners hear of each change after a
 * successful write, and the nested enumeration uses this to rebuild its id list when keepUpdated
 * is on. Public instance methods other than the listener and mode setters first require the store
 * to be open.
 */
package com.dorromex.store;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

import org.meteoroid.core.FileManager;

public final class RecordStore
{
	public static final String LOG_TAG = "RMS";

	private static final String PREFIX = "rms_";

	/**
	 * Set only after a successful open and cleared by closeRecordStore; isOpen() turns a false
	 * value into RecordStoreNotOpenException.
	 */
	private boolean isOpen;

	private boolean writable;

	/**
	 * Record id to record bytes; replaced wholesale on each read of the file and set to null on
	 * close.
	 */
	private HashMap<Integer, byte[]> records = new HashMap<Integer, byte[]>();

	/**
	 * Highest id handed out so far; addRecord only increments it, and it is saved in the file so a
	 * reopened store keeps counting from it.
	 */
	private int lastRecordId;

	/**
	 * Sum of record data lengths only, not the file size; recomputed after each read and save.
	 */
	private int size;

	private String name;

	/**
	 * Bumped by each write and stored as the file's first int; reloadIfStale compares it with the
	 * file's to detect writes by another instance.
	 */
	private int version;

	private long lastModified;

	public static final int AUTHMODE_PRIVATE = 0;

	public static final int AUTHMODE_ANY = 1;

	private int authMode;

	private HashSet<RecordListener> recordListeners = new HashSet<RecordListener>();

	private RecordStore(String recordStoreName)
	{
		this.name = recordStoreName;
	}

	/**
	 * Same as openOrCreate; authmode and writable are not passed on.
	 */
	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary, int authmode, boolean writable)
			throws RecordStoreException
	{
		return openOrCreate(recordStoreName, createIfNecessary);
	}

	/**
	 * Buffers the whole stream first, so the signed prefix can be sliced out of the raw bytes
	 * after parsing.
	 */
	private synchronized void readRecords(DataInputStream input)
			throws IOException
	{
		input = new DataInputStream(input);

		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = input.read(buf)) != -1)
			byteOutput.write(buf, 0, len);

		byte[] fileBytes = byteOutput.toByteArray();
		ByteArrayInputStream byteInput = new ByteArrayInputStream(fileBytes);
		input = new DataInputStream(byteInput);

		this.version = input.readInt();
		this.lastModified = input.readLong();

		this.lastRecordId = input.readInt();
		// Loaded records replace the current map rather than merge with it.
		this.records.clear();
		int recordCount = input.readInt();
		for (int i = 0; i < recordCount; i++)
		{
			int recordId = input.readInt();
			int recordDataLength = input.readInt();
			byte[] data = new byte[recordDataLength];
			input.read(data);
			this.records.put(Integer.valueOf(recordId), data);
		}
		try
		{
			// A file that ends right after the records makes readUTF throw EOFException, an
			// IOException, which the catch below treats as an unsigned file and accepts.
			String sign = input.readUTF();
			input.close();
			// The signed part is everything before the sign and its 2-byte UTF length prefix.
			byte[] signedBytes = new byte[fileBytes.length - sign.getBytes().length - 2];
			// With one 3-byte record the signed part is 4+8+4+4+4+4+3 = 31 bytes, followed by 2 +
			// 32 sign bytes, so 65 - 32 - 2 = 31.
			System.arraycopy(fileBytes, 0, signedBytes, 0, signedBytes.length);

			// Test if the sign matches.
			if (!sign.equals(hexDigest(signedBytes, "MD5")))
			{
				// hexDigest returns null if MD5 is unavailable, and no sign equals null, so that
				// case also fails here.
				Log.w("RMS", "Verify sign fail:" + sign);
				throw new IllegalArgumentException("Invalid sign. The file has been modified.");
			}
		} catch (IOException e)
		{
			Log.d("RMS", "No need to verify the rms.");
		} catch (Exception e)
		{
			// A sign mismatch lands here and reaches callers as an IOException carrying its
			// message.
			throw new IOException(e.getMessage());
		}
		recalculateSize();
	}

	private synchronized void writeRecords(DataOutputStream output)
			throws IOException
	{
		// Layout: version, timestamp, last record id, record count, records, then the MD5 sign of all that.
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteOutput);

		// The field is incremented before writing, so after a save the in-memory version and the
		// file agree.
		this.version += 1;
		dataOutput.writeInt(this.version);

		// The current time goes to the file only; the lastModified field changes when a file is
		// read.
		dataOutput.writeLong(System.currentTimeMillis());

		dataOutput.writeInt(this.lastRecordId);
		dataOutput.writeInt(this.records.size());
		// Records go out in HashMap iteration order; readRecords keys them by id and does not
		// depend on order.
		Iterator i = this.records.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry entry = (Map.Entry) i.next();

			dataOutput.writeInt(((Integer) entry.getKey()).intValue());
			byte[] data = (byte[]) entry.getValue();
			dataOutput.writeInt(data.length);
			dataOutput.write(data);
		}
		byteOutput.flush();
		// The sign covers exactly these header and record bytes, which is the prefix readRecords
		// slices off to verify.
		byte[] signedBytes = byteOutput.toByteArray();
		String sign = hexDigest(signedBytes, "MD5");
		Log.d("RMS", "Generate sign:" + sign);

		output.write(signedBytes);
		// writeUTF puts a 2-byte length before the 32 hex chars; those are the 2 bytes readRecords
		// subtracts.
		output.writeUTF(sign);
		output.flush();
	}

	/**
	 * Returns the lower-case hex of the digest, two chars per byte, or null if the algorithm is
	 * unknown; e.g. byte -1 masks to 255 and gives ff, while byte 10 gives a, padded to 0a.
	 */
	private String hexDigest(byte[] data, String algorithm)
	{
		String result = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm.toUpperCase());

			digest.reset();
			digest.update(data);

			data = digest.digest();
			StringBuffer hex = new StringBuffer();
			for (byte b : data)
			{
				int value = b & 255;
				if (Integer.toHexString(value).length() == 1)
					hex.append("0").append(Integer.toHexString(value));
				else
					hex.append(Integer.toHexString(value));
			}
			result = hex.toString();
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Acts on the file only; instances already open for this name keep their in-memory records.
	 */
	public static void deleteRecordStore(String recordStoreName)
			throws RecordStoreException
	{
		Log.d("RMS", "Del " + recordStoreName);
		if (!FileManager.exists(PREFIX + recordStoreName))
			throw new RecordStoreNotFoundException();
		if (!FileManager.delete(PREFIX + recordStoreName))
			throw new RecordStoreException();
	}

	public static RecordStore openOrCreate(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreException
	{
		Log.d("RMS", "openRecordStore:" + recordStoreName);

		// A new instance is built on each call, so two opens of one name give separate objects
		// that share only the file.
		RecordStore store = new RecordStore(recordStoreName);
		if (FileManager.exists(PREFIX + recordStoreName)) {
			Log.d("RMS", recordStoreName + " exist.");
			try
			{
				DataInputStream input = new DataInputStream(FileManager.openInput(PREFIX + recordStoreName));
				try
				{
					store.readRecords(input);
				} finally
				{
					input.close();
				}
			} catch (Exception e)
			{
				// Any read or sign failure is reported as a plain RecordStoreException.
				Log.e("RMS", e.getMessage());
				throw new RecordStoreException();
			}
		} else {
			if (!createIfNecessary) {
				Log.d("RMS", recordStoreName + " not exist and not necessary to create.");
				throw new RecordStoreNotFoundException();
			}
			Log.d("RMS", recordStoreName + " not exist and necessary to create.");
			try
			{
				// Writes an empty store: version 1, lastRecordId 0 and record count 0, followed by
				// the sign.
				store.saveStore();
			} catch (Exception e)
			{
				Log.e("RMS", e.getMessage());
				throw new RecordStoreException();
			}
		}
		// Marked open only after the file was read or created, so an exception above leaves no
		// open instance behind.
		store.isOpen = true;
		return store;
	}

	public static RecordStore openExisting(String recordStoreName, String vendorName, String suiteName)
			throws RecordStoreException
	{
		// Opens by name only and never creates; vendorName and suiteName are not used.
		return openOrCreate(recordStoreName, false);
	}

	private boolean isOpen()
			throws RecordStoreNotOpenException
	{
		// Acts as a guard: throws when closed, otherwise returns true.
		if (!this.isOpen)
		{
			Log.e("RMS", "RecordStoreNotOpenException");
			throw new RecordStoreNotOpenException();
		}
		return this.isOpen;
	}

	private void recalculateSize()
	{
		this.size = 0;
		for (byte[] bs : records.values())
		{
			this.size += bs.length;
		}
		Log.d("RMS", "calcTheSizeOfRecords:" + this.size);
	}

	private synchronized void reloadIfStale()
	{
		// Reads only the leading version int and re-reads the whole file only when it is newer;
		// e.g. loaded version 3 with file version 5 triggers a reload, equal versions do not. Any
		// failure is logged and swallowed, leaving the in-memory data as it was.
		if (FileManager.exists(PREFIX + this.name))
			try
			{
				DataInputStream input = new DataInputStream(FileManager.openInput(PREFIX + this.name));
				int newestVersion = input.readInt();
				Log.d("RMS", "Current version:" + this.version + " newest version:" + newestVersion);
				input.close();
				if (newestVersion > this.version)
				{
					Log.d("RMS", "Records are out of date.Refereshing...");
					input = new DataInputStream(FileManager.openInput(PREFIX + this.name));
					try
					{
						readRecords(input);
					} finally
					{
						input.close();
					}
				}
			} catch (Exception e)
			{
				Log.e("RMS", e.getMessage());
			}
	}

	public static String[] listRecordStores()
	{
		Log.d("RMS", "listRecordStores");

		List<String> names = FileManager.listByPrefix(PREFIX);
		int i;
		String[] result;
		// Returns null, not an empty array, when no file carries the prefix.
		if (names.isEmpty()) {
			result = null;
		} else {
			result = new String[names.size()];
			for (i = 0; i < result.length; i++)
				result[i] = names.get(i).substring(PREFIX.length());
			// Clears the list received from FileManager once the names are copied.
			names.clear();
		}
		return result;
	}

	private synchronized void saveStore()
			throws IOException
	{
		// Overwrites the whole file each time; the stream is closed even if writing fails.
		DataOutputStream output = new DataOutputStream(FileManager.openOutput(PREFIX + this.name));
		try
		{
			writeRecords(output);
			output.flush();
		} finally
		{
			output.close();
		}
		recalculateSize();
	}

	public int getRecordWithOffset(int recordId, byte[] buffer, int offset)
			throws InvalidRecordIDException, RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();

		byte[] data = getRecord(recordId);
		// Copies at most the room left after offset, so longer data is cut off: a 10-byte record
		// into an 8-byte buffer at offset 2 copies 6 bytes and returns 6.
		int length = Math.min(data.length, buffer.length - offset);
		System.arraycopy(data, 0, buffer, offset, length);
		Log.d("RMS", "getRecordwithoffset" + recordId + " offset:" + offset + " length:" + length);
		return length;
	}

	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
			throws RecordStoreNotOpenException
	{
		isOpen();
		Log.d("RMS", "enumerateRecords: filter:" + (filter != null) + " comparator:" + (comparator != null) + " keepUpdated:" + keepUpdated);
		// The enumeration reads this store's map directly and registers itself as a listener when
		// keepUpdated is true.
		return new RecordEnumerationImpl(this, filter, comparator, keepUpdated);
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
			throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException
	{
		isOpen();
		Log.d("RMS", "setRecord:" + recordId + " data:" + newData.length);

		if (!this.records.containsKey(Integer.valueOf(recordId)))
			throw new InvalidRecordIDException();
		this.records.remove(Integer.valueOf(recordId));
		byte[] data = new byte[numBytes];
		// Stores a fresh copy of newData from offset for numBytes, so later changes to newData do
		// not reach the store.
		System.arraycopy(newData, offset, data, 0, numBytes);
		this.records.put(Integer.valueOf(recordId), data);
		// The map is changed before saving, so a failed save leaves the new data in memory but not
		// in the file; listeners hear only after a successful save.
		try
		{
			saveStore();
		} catch (Exception e)
		{
			throw new RecordStoreException();
		}
		Iterator listeners = this.recordListeners.iterator();
		while (listeners.hasNext()) {
			RecordListener listener = (RecordListener) listeners.next();
			listener.recordChanged(this, recordId);
		}
	}

	public void addRecordListener(RecordListener listener)
	{
		// The HashSet already ignores duplicates; the check just limits the log line to real
		// additions.
		if (!this.recordListeners.contains(listener))
		{
			this.recordListeners.add(listener);
			Log.d("RMS", "addRecordListener");
		}
	}

	public void removeRecordListener(RecordListener listener)
	{
		if (this.recordListeners.remove(listener))
			Log.d("RMS", "removeRecordListener");
	}

	public void deleteRecord(int recordId)
			throws RecordStoreException
	{
		isOpen();

		Log.d("RMS", "deleteRecord" + recordId);
		// A missing id throws before anything is removed or written.
		if (!this.records.containsKey(Integer.valueOf(recordId)))
			throw new InvalidRecordIDException();
		this.records.remove(Integer.valueOf(recordId));
		try
		{
			saveStore();
		} catch (Exception e)
		{
			throw new RecordStoreException();
		}
		Iterator listeners = this.recordListeners.iterator();
		while (listeners.hasNext()) {
			RecordListener listener = (RecordListener) listeners.next();
			listener.recordDeleted(this, recordId);
		}
	}

	public int getRecordSize(int recordId)
			throws InvalidRecordIDException, RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();

		Log.d("RMS", "getRecordSize:" + recordId);
		if (!this.records.containsKey(Integer.valueOf(recordId)))
			throw new InvalidRecordIDException();
		return this.records.get(Integer.valueOf(recordId)).length;
	}

	public byte[] getRecord(int recordId)
			throws InvalidRecordIDException, RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();
		if (!this.records.containsKey(Integer.valueOf(recordId)))
			throw new InvalidRecordIDException("recordId=" + recordId);
		Log.d("RMS", "getRecord" + recordId + " length:" + this.records.get(Integer.valueOf(recordId)).length);
		// Returns a clone, so callers cannot change the stored bytes through the result.
		return this.records.get(Integer.valueOf(recordId)).clone();
	}

	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreException
	{
		isOpen();
		// The id is taken first, so a fresh store hands out 1 first; the counter stays advanced
		// even if the save below fails.
		this.lastRecordId += 1;
		Log.d("RMS", "addRecord:" + this.lastRecordId + " offset:" + offset + " numBytes:" + numBytes);
		byte[] copy = new byte[numBytes];
		// A zero length skips arraycopy and stores an empty array.
		if (numBytes != 0)
			System.arraycopy(data, offset, copy, 0, numBytes);
		this.records.put(Integer.valueOf(this.lastRecordId), copy);
		try
		{
			saveStore();
		} catch (Exception e)
		{
			throw new RecordStoreException();
		}
		Iterator listeners = this.recordListeners.iterator();
		while (listeners.hasNext()) {
			RecordListener listener = (RecordListener) listeners.next();
			listener.recordAdded(this, this.lastRecordId);
		}
		return this.lastRecordId;
	}

	public void setMode(int authmode, boolean writable)
	{
		this.authMode = authmode;
		this.writable = writable;
	}

	public long getLastModified()
			throws RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();
		return this.lastModified;
	}

	public String getName()
			throws RecordStoreNotOpenException
	{
		isOpen();
		return this.name;
	}

	public int getSize()
			throws RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();
		return this.size;
	}

	public int getVersion()
			throws RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();
		return this.version;
	}

	public void closeRecordStore()
			throws RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();
		Log.d("RMS", "closeRecordStore" + this.name + " at version:" + this.version);
		// After this, records, listeners and name are null and every guarded method throws
		// RecordStoreNotOpenException; only a new open gives a usable store.
		this.recordListeners.clear();
		this.recordListeners = null;
		this.records.clear();
		this.isOpen = false;
		this.records = null;
		this.name = null;
		System.gc();
	}

	public int getNumRecords()
			throws RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();
		Log.d("RMS", "getNumRecords" + this.records.size());
		return this.records.size();
	}

	public int getAvailableSize()
			throws RecordStoreNotOpenException
	{
		isOpen();
		// Reports the room left under a fixed budget of 8,388,608 bytes (8 × 1024 × 1024) of
		// record data, using the size as last computed, without a reload.
		return 8388608 - this.size;
	}

	public int getNextRecordId()
			throws RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();
		Log.d("RMS", "getNextRecordID");
		// Predicts the id the next addRecord on this instance will return, after picking up any
		// newer file.
		return this.lastRecordId + 1;
	}

	/**
	 * Holds the ids of matching records, built from the store's map, and a cursor index pointing
	 * at the next element; next calls read at index and then advance, while previous calls step
	 * back and then read.
	 */
	private static final class RecordEnumerationImpl
			implements RecordEnumeration
	{
		private ArrayList<Integer> recordIds;

		private int index;

		private RecordStore recordStore;

		private RecordFilter filter;

		private RecordComparator comparator;

		private boolean keepUpdated;

		/**
		 * Wraps the RecordComparator so map entries sort by their data; its result maps to 0 or 1
		 * as given, and any other value becomes -1.
		 */
		private final Comparator<Map.Entry<Integer, byte[]>> entryComparator = new Comparator()
		{
			public int compareEntries(Map.Entry<Integer, byte[]> object1, Map.Entry<Integer, byte[]> object2)
			{
				int order = RecordStore.RecordEnumerationImpl.this.comparator.compare(object1.getValue(), object2.getValue());
				return order == 0 ? 0 : order == 1 ? 1 : -1;
			}

			@Override
			public int compare(Object object1, Object object2)
			{
				return compareEntries((Map.Entry<Integer, byte[]>) object1, (Map.Entry<Integer, byte[]>) object2);
			}
		};

		/**
		 * Each add, change or delete triggers a full rebuild; the cursor index is kept, so after a
		 * rebuild it may refer to a different id.
		 */
		private RecordListener recordListener = new RecordListener()
		{
			@Override
			public void recordAdded(RecordStore recordStore, int recordId)
			{
				RecordStore.RecordEnumerationImpl.this.rebuild();
			}

			@Override
			public void recordChanged(RecordStore recordStore, int recordId)
			{
				RecordStore.RecordEnumerationImpl.this.rebuild();
			}

			@Override
			public void recordDeleted(RecordStore recordStore, int recordId)
			{
				RecordStore.RecordEnumerationImpl.this.rebuild();
			}
		};

		public RecordEnumerationImpl(RecordStore recordStore, RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
		{
			this.recordStore = recordStore;
			this.filter = filter;
			this.comparator = comparator;
			this.keepUpdated = keepUpdated;

			this.recordIds = new ArrayList<Integer>();
			// Registers the listener only when keepUpdated is true, then builds the id list and
			// puts the cursor at the start.
			setKeepUpdated(keepUpdated);
			rebuild();
			reset();
		}

		@Override
		public void setKeepUpdated(boolean keepUpdated)
		{
			Log.d("RecordEnumerationImpl", "keepUpdated" + keepUpdated);
			// Turning updates off stops further rebuilds; the id list stays as last built.
			if (keepUpdated)
				this.recordStore.addRecordListener(this.recordListener);
			else
				this.recordStore.removeRecordListener(this.recordListener);
			this.keepUpdated = keepUpdated;
		}

		@Override
		public void destroy()
		{
			Log.d("RecordEnumerationImpl", "destroy");
			// A closed store has already dropped its listeners.
			if (this.recordStore.isOpen)
				this.recordStore.removeRecordListener(this.recordListener);
			this.recordIds.clear();
			this.recordIds = null;
		}

		@Override
		public int nextRecordId()
				throws InvalidRecordIDException
		{
			int recordId = 0;
			try
			{
				// On an out-of-range index the get throws before the increment, so the cursor does
				// not move and the caller gets InvalidRecordIDException.
				recordId = this.recordIds.get(this.index).intValue();
				this.index += 1;
			} catch (Exception e)
			{
				throw new InvalidRecordIDException();
			}
			Log.d("RecordEnumerationImpl", "nextRecordId:" + recordId);
			return recordId;
		}

		@Override
		public byte[] previousRecord()
				throws InvalidRecordIDException, RecordStoreNotOpenException
		{
			Log.d("RecordEnumerationImpl", "previousRecord");
			this.recordStore.isOpen();
			try
			{
				// The index drops before the lookup, so a failed call at the start still leaves it
				// at -1.
				this.index -= 1;
				return this.recordStore.getRecord(this.recordIds.get(this.index).intValue());
			} catch (Exception e)
			{
				throw new InvalidRecordIDException();
			}
		}

		@Override
		public int previousRecordId()
				throws InvalidRecordIDException
		{
			Log.d("RecordEnumerationImpl", "previousRecordId");
			try
			{
				// Same order as previousRecord: step back, then read.
				this.index -= 1;
				return this.recordIds.get(this.index).intValue();
			} catch (Exception e)
			{
				throw new InvalidRecordIDException();
			}
		}

		@Override
		public boolean hasNextElement()
		{
			boolean flag = false;
			Log.d("RecordEnumerationImpl", "hasNextElement:" + this.index + "[" + this.recordIds.size() + "]");
			try
			{
				flag = this.recordStore.isOpen();
			} catch (RecordStoreNotOpenException e)
			{
			}
			// With 3 ids, index 3 means the list is used up, since 3 > 2 gives false; a closed
			// store also gives false because the guard's exception is swallowed.
			if ((flag) && (this.index > this.recordIds.size() - 1))
				flag = false;
			return flag;
		}

		@Override
		public boolean hasPreviousElement()
		{
			boolean flag = false;
			Log.d("RecordEnumerationImpl", "hasPreviousElement" + this.index + "[" + this.recordIds.size() + "]");
			try
			{
				flag = this.recordStore.isOpen();
			} catch (RecordStoreNotOpenException e)
			{
			}
			// Index 0 means nothing has been read yet, so there is no previous element.
			if ((flag) && (this.index <= 0))
				flag = false;
			return flag;
		}

		@Override
		public void rebuild()
		{
			Log.d("RecordEnumerationImpl", "rebuild");
			// Rebuilds of one enumeration are serialized by its own lock.
			synchronized (this)
			{
				this.recordIds.clear();

				ArrayList<Map.Entry<Integer, byte[]>> entries = new ArrayList<Map.Entry<Integer, byte[]>>();
				Iterator<Map.Entry<Integer, byte[]>> iterator = this.recordStore.records.entrySet().iterator();
				Map.Entry<Integer, byte[]> record;
				while (iterator.hasNext())
				{
					record = iterator.next();
					// Keeps every record when no filter is set, otherwise only those whose data
					// the filter matches.
					if ((this.filter != null) && ((this.filter == null) || (!this.filter.matches(record.getValue()))))
						continue;
					entries.add(record);
				}
				// Collections.sort is stable, so records the comparator finds equal keep the map's
				// order; without a comparator the map's iteration order is used.
				if (this.comparator != null)
					Collections.sort(entries, this.entryComparator);
				for (Map.Entry<Integer, byte[]> entry : entries)
				{
					this.recordIds.add(entry.getKey());
					Log.d("RecordEnumerationImpl", "add:" + entry.getKey());
				}
			}
		}

		@Override
		public boolean isKeptUpdated()
		{
			Log.d("RecordEnumerationImpl", "isKeptUpdated");
			return this.keepUpdated;
		}

		@Override
		public int numRecords()
		{
			Log.d("RecordEnumerationImpl", "numRecords:" + this.recordIds.size());
			return this.recordIds.size();
		}

		@Override
		public byte[] nextRecord()
				throws InvalidRecordIDException, RecordStoreNotOpenException
		{
			Log.d("RecordEnumerationImpl", "nextRecord");
			this.recordStore.isOpen();
			try
			{
				// getRecord reloads a newer file and returns a copy; an id deleted since the last
				// rebuild makes it throw, and the index then stays put.
				byte[] data = this.recordStore.getRecord(this.recordIds.get(this.index).intValue());
				this.index += 1;
				return data;
			} catch (Exception e)
			{
				throw new InvalidRecordIDException();
			}
		}

		@Override
		public void reset()
		{
			Log.d("RecordEnumerationImpl", "reset");
			// Does not rebuild; the current id list is kept.
			this.index = 0;
		}
	}
}
