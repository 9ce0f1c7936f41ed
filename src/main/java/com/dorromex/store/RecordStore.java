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

	private boolean isOpen;

	private boolean writable;

	private HashMap<Integer, byte[]> records = new HashMap<Integer, byte[]>();

	private int lastRecordId;

	private int size;

	private String name;

	private int version;

	private long lastModified;

	public static final int AUTHMODE_PRIVATE = 0;

	public static final int AUTHMODE_ANY = 1;

	private int authMode;

	private HashSet<RecordListener> recordListeners = new HashSet<RecordListener>();

	private RecordStore(String paramString)
	{
		this.name = paramString;
	}

	public static RecordStore openRecordStore(String paramString1, boolean paramBoolean1, int paramInt, boolean paramBoolean2)
			throws RecordStoreException
	{
		return openOrCreate(paramString1, paramBoolean1);
	}

	private synchronized void readRecords(DataInputStream paramDataInputStream)
			throws IOException
	{
		paramDataInputStream = new DataInputStream(paramDataInputStream);

		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int size;
		while ((size = paramDataInputStream.read(buf)) != -1)
			byteOutput.write(buf, 0, size);

		byte[] arrayOfByte = byteOutput.toByteArray();
		ByteArrayInputStream byteInput = new ByteArrayInputStream(arrayOfByte);
		paramDataInputStream = new DataInputStream(byteInput);

		this.version = paramDataInputStream.readInt();
		this.lastModified = paramDataInputStream.readLong();

		this.lastRecordId = paramDataInputStream.readInt();
		this.records.clear();
		int recordSize = paramDataInputStream.readInt();
		for (int i = 0; i < recordSize; i++)
		{
			int recordId = paramDataInputStream.readInt();
			int recordDataLength = paramDataInputStream.readInt();
			byte[] arrayOfByte2 = new byte[recordDataLength];
			paramDataInputStream.read(arrayOfByte2);
			this.records.put(Integer.valueOf(recordId), arrayOfByte2);
		}
		try
		{
			String str1 = paramDataInputStream.readUTF();
			paramDataInputStream.close();
			// The signed part is everything before the sign and its 2-byte UTF length prefix.
			byte[] signedBytes = new byte[arrayOfByte.length - str1.getBytes().length - 2];
			System.arraycopy(arrayOfByte, 0, signedBytes, 0, signedBytes.length);

			// Test if the sign matches.
			if (!str1.equals(hexDigest(signedBytes, "MD5")))
			{
				Log.w("RMS", "Verify sign fail:" + str1);
				throw new IllegalArgumentException("Invalid sign. The file has been modified.");
			}
		} catch (IOException localIOException)
		{
			Log.d("RMS", "No need to verify the rms.");
		} catch (Exception localException)
		{
			throw new IOException(localException.getMessage());
		}
		recalculateSize();
	}

	private synchronized void writeRecords(DataOutputStream paramDataOutputStream)
			throws IOException
	{
		// Layout: version, timestamp, last record id, record count, records, then the MD5 sign of all that.
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);

		this.version += 1;
		localDataOutputStream.writeInt(this.version);

		localDataOutputStream.writeLong(System.currentTimeMillis());

		localDataOutputStream.writeInt(this.lastRecordId);
		localDataOutputStream.writeInt(this.records.size());
		Iterator i = this.records.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry localEntry = (Map.Entry) i.next();

			localDataOutputStream.writeInt(((Integer) localEntry.getKey()).intValue());
			byte[] arrayOfByte = (byte[]) localEntry.getValue();
			localDataOutputStream.writeInt(arrayOfByte.length);
			localDataOutputStream.write(arrayOfByte);
		}
		localByteArrayOutputStream.flush();
		Object localObject2 = localByteArrayOutputStream.toByteArray();
		String str = hexDigest((byte[]) localObject2, "MD5");
		Log.d("RMS", "Generate sign:" + str);

		paramDataOutputStream.write((byte[]) localObject2);
		paramDataOutputStream.writeUTF(str);
		paramDataOutputStream.flush();
	}

	private String hexDigest(byte[] paramArrayOfByte, String paramString)
	{
		String str = null;
		try
		{
			MessageDigest localMessageDigest = MessageDigest.getInstance(paramString.toUpperCase());

			localMessageDigest.reset();
			localMessageDigest.update(paramArrayOfByte);

			paramArrayOfByte = localMessageDigest.digest();
			StringBuffer localObject = new StringBuffer();
			for (byte b : paramArrayOfByte)
			{
				int value = b & 255;
				if (Integer.toHexString(value).length() == 1)
					((StringBuffer) localObject).append("0").append(Integer.toHexString(value));
				else
					((StringBuffer) localObject).append(Integer.toHexString(value));
			}
			str = ((StringBuffer) localObject).toString();
		} catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
		{
			localNoSuchAlgorithmException.printStackTrace();
		}
		return str;
	}

	public static void deleteRecordStore(String paramString)
			throws RecordStoreException
	{
		Log.d("RMS", "Del " + paramString);
		if (!FileManager.exists("rms_" + paramString))
			throw new RecordStoreNotFoundException();
		if (!FileManager.delete("rms_" + paramString))
			throw new RecordStoreException();
	}

	public static RecordStore openOrCreate(String paramString, boolean paramBoolean)
			throws RecordStoreException
	{
		Log.d("RMS", "openRecordStore:" + paramString);

		RecordStore localRecordStore = new RecordStore(paramString);
		if (FileManager.exists("rms_" + paramString)) {
			Log.d("RMS", paramString + " exist.");
			try
			{
				DataInputStream localDataInputStream = new DataInputStream(FileManager.openInput("rms_" + paramString));
				try
				{
					localRecordStore.readRecords(localDataInputStream);
				} finally
				{
					localDataInputStream.close();
				}
			} catch (Exception localException1)
			{
				Log.e("RMS", localException1.getMessage());
				throw new RecordStoreException();
			}
		} else {
			if (!paramBoolean) {
				Log.d("RMS", paramString + " not exist and not necessary to create.");
				throw new RecordStoreNotFoundException();
			}
			Log.d("RMS", paramString + " not exist and necessary to create.");
			try
			{
				localRecordStore.saveStore();
			} catch (Exception localException2)
			{
				Log.e("RMS", localException2.getMessage());
				throw new RecordStoreException();
			}
		}
		localRecordStore.isOpen = true;
		return localRecordStore;
	}

	public static RecordStore openExisting(String paramString1, String paramString2, String paramString3)
			throws RecordStoreException
	{
		return openOrCreate(paramString1, false);
	}

	private boolean isOpen()
			throws RecordStoreNotOpenException
	{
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
		if (FileManager.exists("rms_" + this.name))
			try
			{
				DataInputStream localDataInputStream = new DataInputStream(FileManager.openInput("rms_" + this.name));
				int i = localDataInputStream.readInt();
				Log.d("RMS", "Current version:" + this.version + " newest version:" + i);
				localDataInputStream.close();
				if (i > this.version)
				{
					Log.d("RMS", "Records are out of date.Refereshing...");
					localDataInputStream = new DataInputStream(FileManager.openInput("rms_" + this.name));
					try
					{
						readRecords(localDataInputStream);
					} finally
					{
						localDataInputStream.close();
					}
				}
			} catch (Exception localException)
			{
				Log.e("RMS", localException.getMessage());
			}
	}

	public static String[] listRecordStores()
	{
		Log.d("RMS", "listRecordStores");

		List<String> localVector = FileManager.listByPrefix("rms_");
		int i;
		String[] arrayOfString;
		if (localVector.isEmpty()) {
			arrayOfString = null;
		} else {
			arrayOfString = new String[localVector.size()];
			for (i = 0; i < arrayOfString.length; i++)
				arrayOfString[i] = ((String) localVector.get(i)).substring("rms_".length());
			localVector.clear();
		}
		return arrayOfString;
	}

	private synchronized void saveStore()
			throws IOException
	{
		DataOutputStream localDataOutputStream = new DataOutputStream(FileManager.openOutput("rms_" + this.name));
		try
		{
			writeRecords(localDataOutputStream);
			localDataOutputStream.flush();
		} finally
		{
			localDataOutputStream.close();
		}
		recalculateSize();
	}

	public int getRecordWithOffset(int paramInt1, byte[] paramArrayOfByte, int paramInt2)
			throws InvalidRecordIDException, RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();

		byte[] arrayOfByte = getRecord(paramInt1);
		int i = Math.min(arrayOfByte.length, paramArrayOfByte.length - paramInt2);
		System.arraycopy(arrayOfByte, 0, paramArrayOfByte, paramInt2, i);
		Log.d("RMS", "getRecordwithoffset" + paramInt1 + " offset:" + paramInt2 + " length:" + i);
		return i;
	}

	public RecordEnumeration enumerateRecords(RecordFilter paramRecordFilter, RecordComparator paramRecordComparator, boolean paramBoolean)
			throws RecordStoreNotOpenException
	{
		isOpen();
		Log.d("RMS", "enumerateRecords: filter:" + (paramRecordFilter != null) + " comparator:" + (paramRecordComparator != null) + " keepUpdated:" + paramBoolean);
		return new RecordEnumerationImpl(this, paramRecordFilter, paramRecordComparator, paramBoolean);
	}

	public void setRecord(int paramInt1, byte[] paramArrayOfByte, int paramInt2, int paramInt3)
			throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException
	{
		isOpen();
		Log.d("RMS", "setRecord:" + paramInt1 + " data:" + paramArrayOfByte.length);

		if (!this.records.containsKey(Integer.valueOf(paramInt1)))
			throw new InvalidRecordIDException();
		this.records.remove(Integer.valueOf(paramInt1));
		byte[] arrayOfByte = new byte[paramInt3];
		System.arraycopy(paramArrayOfByte, paramInt2, arrayOfByte, 0, paramInt3);
		this.records.put(Integer.valueOf(paramInt1), arrayOfByte);
		try
		{
			saveStore();
		} catch (Exception localObject)
		{
			throw new RecordStoreException();
		}
		Object localObject = this.recordListeners.iterator();
		while (((Iterator) localObject).hasNext()) {
			RecordListener localRecordListener = (RecordListener) ((Iterator) localObject).next();
			localRecordListener.recordChanged(this, paramInt1);
		}
	}

	public void addRecordListener(RecordListener paramRecordListener)
	{
		if (!this.recordListeners.contains(paramRecordListener))
		{
			this.recordListeners.add(paramRecordListener);
			Log.d("RMS", "addRecordListener");
		}
	}

	public void removeRecordListener(RecordListener paramRecordListener)
	{
		if (this.recordListeners.remove(paramRecordListener))
			Log.d("RMS", "removeRecordListener");
	}

	public void deleteRecord(int paramInt)
			throws RecordStoreException
	{
		isOpen();

		Log.d("RMS", "deleteRecord" + paramInt);
		if (!this.records.containsKey(Integer.valueOf(paramInt)))
			throw new InvalidRecordIDException();
		this.records.remove(Integer.valueOf(paramInt));
		try
		{
			saveStore();
		} catch (Exception localException)
		{
			throw new RecordStoreException();
		}
		Object localObject1 = this.recordListeners.iterator();
		while (((Iterator) localObject1).hasNext()) {
			Object localObject2 = (RecordListener) ((Iterator) localObject1).next();
			((RecordListener) localObject2).recordDeleted(this, paramInt);
		}
	}

	public int getRecordSize(int paramInt)
			throws InvalidRecordIDException, RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();

		Log.d("RMS", "getRecordSize:" + paramInt);
		if (!this.records.containsKey(Integer.valueOf(paramInt)))
			throw new InvalidRecordIDException();
		return ((byte[]) this.records.get(Integer.valueOf(paramInt))).length;
	}

	public byte[] getRecord(int paramInt)
			throws InvalidRecordIDException, RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();
		if (!this.records.containsKey(Integer.valueOf(paramInt)))
			throw new InvalidRecordIDException("recordId=" + paramInt);
		Log.d("RMS", "getRecord" + paramInt + " length:" + ((byte[]) this.records.get(Integer.valueOf(paramInt))).length);
		return ((byte[]) this.records.get(Integer.valueOf(paramInt))).clone();
	}

	public int addRecord(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
			throws RecordStoreException
	{
		isOpen();
		this.lastRecordId += 1;
		Log.d("RMS", "addRecord:" + this.lastRecordId + " offset:" + paramInt1 + " numBytes:" + paramInt2);
		byte[] localObject = new byte[paramInt2];
		if (paramInt2 != 0)
			System.arraycopy(paramArrayOfByte, paramInt1, localObject, 0, paramInt2);
		this.records.put(Integer.valueOf(this.lastRecordId), localObject);
		try
		{
			saveStore();
		} catch (Exception localException)
		{
			throw new RecordStoreException();
		}
		Iterator localIterator = this.recordListeners.iterator();
		while (localIterator.hasNext()) {
			RecordListener localRecordListener = (RecordListener) localIterator.next();
			localRecordListener.recordAdded(this, this.lastRecordId);
		}
		return this.lastRecordId;
	}

	public void setMode(int paramInt, boolean paramBoolean)
	{
		this.authMode = paramInt;
		this.writable = paramBoolean;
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
		return 8388608 - this.size;
	}

	public int getNextRecordId()
			throws RecordStoreNotOpenException
	{
		isOpen();
		reloadIfStale();
		Log.d("RMS", "getNextRecordID");
		return this.lastRecordId + 1;
	}

	private static final class RecordEnumerationImpl
			implements RecordEnumeration
	{
		private ArrayList<Integer> recordIds;

		private int index;

		private RecordStore recordStore;

		private RecordFilter filter;

		private RecordComparator comparator;

		private boolean keepUpdated;

		private final Comparator<Map.Entry<Integer, byte[]>> entryComparator = new Comparator()
		{
			public int compareEntries(Map.Entry<Integer, byte[]> object1, Map.Entry<Integer, byte[]> object2)
			{
				int i = RecordStore.RecordEnumerationImpl.this.comparator.compare(object1.getValue(), object2.getValue());
				return i == 0 ? 0 : i == 1 ? 1 : -1;
			}

			@Override
			public int compare(Object object1, Object object2)
			{
				return compareEntries((Map.Entry<Integer, byte[]>) object1, (Map.Entry<Integer, byte[]>) object2);
			}
		};

		private RecordListener recordListener = new RecordListener()
		{
			@Override
			public void recordAdded(RecordStore paramRecordStore, int paramInt)
			{
				RecordStore.RecordEnumerationImpl.this.rebuild();
			}

			@Override
			public void recordChanged(RecordStore paramRecordStore, int paramInt)
			{
				RecordStore.RecordEnumerationImpl.this.rebuild();
			}

			@Override
			public void recordDeleted(RecordStore paramRecordStore, int paramInt)
			{
				RecordStore.RecordEnumerationImpl.this.rebuild();
			}
		};

		public RecordEnumerationImpl(RecordStore paramRecordStore, RecordFilter paramRecordFilter, RecordComparator paramRecordComparator, boolean paramBoolean)
		{
			this.recordStore = paramRecordStore;
			this.filter = paramRecordFilter;
			this.comparator = paramRecordComparator;
			this.keepUpdated = paramBoolean;

			this.recordIds = new ArrayList<Integer>();
			setKeepUpdated(paramBoolean);
			rebuild();
			reset();
		}

		@Override
		public void setKeepUpdated(boolean paramBoolean)
		{
			Log.d("RecordEnumerationImpl", "keepUpdated" + paramBoolean);
			if (paramBoolean)
				this.recordStore.addRecordListener(this.recordListener);
			else
				this.recordStore.removeRecordListener(this.recordListener);
			this.keepUpdated = paramBoolean;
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
			int i = 0;
			try
			{
				i = ((Integer) this.recordIds.get(this.index)).intValue();
				this.index += 1;
			} catch (Exception localException)
			{
				throw new InvalidRecordIDException();
			}
			Log.d("RecordEnumerationImpl", "nextRecordId:" + i);
			return i;
		}

		@Override
		public byte[] previousRecord()
				throws InvalidRecordIDException, RecordStoreNotOpenException
		{
			Log.d("RecordEnumerationImpl", "previousRecord");
			this.recordStore.isOpen();
			try
			{
				this.index -= 1;
				return this.recordStore.getRecord(((Integer) this.recordIds.get(this.index)).intValue());
			} catch (Exception localException)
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
				this.index -= 1;
				return ((Integer) this.recordIds.get(this.index)).intValue();
			} catch (Exception localException)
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
			} catch (RecordStoreNotOpenException localRecordStoreNotOpenException)
			{
			}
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
			} catch (RecordStoreNotOpenException localRecordStoreNotOpenException)
			{
			}
			if ((flag) && (this.index <= 0))
				flag = false;
			return flag;
		}

		@Override
		public void rebuild()
		{
			Log.d("RecordEnumerationImpl", "rebuild");
			synchronized (this)
			{
				this.recordIds.clear();

				ArrayList<Map.Entry<Integer, byte[]>> localArrayList = new ArrayList<Map.Entry<Integer, byte[]>>();
				Iterator<Map.Entry<Integer, byte[]>> localIterator = this.recordStore.records.entrySet().iterator();
				Map.Entry<Integer, byte[]> localEntry;
				while (localIterator.hasNext())
				{
					localEntry = localIterator.next();
					if ((this.filter != null) && ((this.filter == null) || (!this.filter.matches((byte[]) localEntry.getValue()))))
						continue;
					localArrayList.add(localEntry);
				}
				if (this.comparator != null)
					Collections.sort(localArrayList, this.entryComparator);
				for (Map.Entry<Integer, byte[]> entry : localArrayList)
				{
					this.recordIds.add(entry.getKey());
					Log.d("RecordEnumerationImpl", "add:" + (Integer) entry.getKey());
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
				byte[] arrayOfByte = this.recordStore.getRecord(((Integer) this.recordIds.get(this.index)).intValue());
				this.index += 1;
				return arrayOfByte;
			} catch (Exception localException)
			{
				throw new InvalidRecordIDException();
			}
		}

		@Override
		public void reset()
		{
			Log.d("RecordEnumerationImpl", "reset");
			this.index = 0;
		}
	}
}
