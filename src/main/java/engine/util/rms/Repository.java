/*
 * Base for numbered-record data kept in a RecordStore, where the subclass fills records 1 to size
 * through save(int, HashStore) and reads them back through load(int, HashStore). Each record is a
 * HashStore serialised to bytes, with an optional MD5 entry and optional QuickLZ compression
 * controlled by the md5 and compress flags. The store is opened and closed around every operation,
 * and isOpen tracks its state. Saves can run on a background thread: requestSave queues Run
 * objects in runList, run drains them in order, and waitOver joins that thread.
 */
package engine.util.rms;

import com.dorromex.store.InvalidRecordIDException;
import com.dorromex.store.RecordStore;
import com.dorromex.store.RecordStoreException;
import com.dorromex.store.RecordStoreFullException;
import com.dorromex.store.RecordStoreNotFoundException;
import com.dorromex.store.RecordStoreNotOpenException;

import engine.util.EncryptUtils;
import engine.util.QuickLZ;
import engine.util.pool.Pools;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Repository implements Runnable {

	public static final String MD5_KEY = "-1";

	protected Repository(String name, int size) {
		this(name, size, "PJH");
	}

	/**
	 * Opens or creates the store and appends records until it holds size of them, so indices
	 * 1..size exist for getRecord and setRecord; existing records are kept. Each added record is
	 * empty unless md5 is set, in which case it holds only a digest entry. Errors are printed, not
	 * thrown.
	 */
	protected Repository(String name, int size, String md5Attach) {
		runList = Collections.synchronizedList(new LinkedList());
		try {
			this.name = name;
			this.size = size;
			this.md5Attach = md5Attach;
			recordStore = RecordStore.openOrCreate(name, true);
			int count = recordStore.getNumRecords();
			byte[] bytes = null;
			for (int i = count; i < size; i++) {
				bytes = new byte[0];
				if (md5) {
					HashStore store = Pools.obtain(HashStore.class);
					store.putString(MD5_KEY, EncryptUtils.toMD5(store.toString() + md5Attach));
					bytes = store.save();
					Pools.free(store);
					if (compress) {
						bytes = QuickLZ.compress(bytes, 1);
					}
				}
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes only while isOpen; if closing throws, isOpen stays true.
	 */
	void close() {
		if (isOpen) {
			try {
				recordStore.closeRecordStore();
				isOpen = false;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * Joins the save thread first, so queued saves finish before the store is removed.
	 */
	public void delete() {
		try {
			waitOver();
			close();
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the text form produced by toString: keys "1" to "size" overwrite existing records and
	 * higher keys are appended as new records; a missing key writes an empty record. Strings are
	 * converted with the platform default charset.
	 */
	public void fromString(String s){
		try {
			open();
			HashStore h = Pools.obtain(HashStore.class);
			h.load(s.getBytes());
			int last = h.size();
			for(int i=1;i<=this.size;i++){
				byte[] b = h.getString(String.valueOf(i), "").getBytes();
				recordStore.setRecord(i, b, 0, b.length);
			}
			for(int i=this.size+1;i<=last;i++){
				byte[] b = h.getString(String.valueOf(i), "").getBytes();
				recordStore.addRecord(b, 0, b.length);
			}
			Pools.free(h);
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	public String getName() {
		return name;
	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Index 0 loads records 1..size in turn, each opening and closing the store, and the first
	 * record that fails validation throws and stops the loop; negative indices do nothing. Store
	 * and I/O errors are printed, not thrown.
	 */
	public final void load(int index) throws RMSValidateException {
		try {
			boolean invalid = false;
			if (index == 0) {
				for (int i = 1; i <= size; i++) {
					load(i);
				}
			} else if (index > 0) {
				open();
				// A store whose file fails its sign does not open: it is refused like a bad checksum.
				if (!isOpen) {
					throw new RMSValidateException("name:" + name + "id:" + index);
				}
				HashStore hashStore = Pools.obtain(HashStore.class);
				byte[] b = recordStore.getRecord(index);
				hashStore.load(compress? QuickLZ.decompress(b): b);
				// With md5 on, a record without the digest key is invalid.
				if (md5) {
					String md5 = (String) hashStore.remove(MD5_KEY);
					invalid = md5 == null || !md5.equals(EncryptUtils.toMD5(hashStore.toString() + md5Attach));
				}
				if (!invalid) {
					load(index, hashStore);
				}
				Pools.free(hashStore);
				// The store is closed before the exception is thrown, and the subclass never sees
				// an invalid record.
				close();
				if (invalid) {
					throw new RMSValidateException("????\u0423??????name:"+name+"id:"+index);
				}
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}

	/**
	 * Called only for records that passed validation; entity goes back to the pool right
	 * afterwards, so it must not be kept.
	 */
	protected abstract void load(int index, HashStore entity);

	/**
	 * On failure isOpen stays false and the error is only printed.
	 */
	void open() {
		if (!isOpen) {
			try {
				recordStore = RecordStore.openOrCreate(name, false);
				isOpen = true;
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 请求在后台线程中保存指定记录，同一记录已在队列中时忽略
	 * 
	 * @param index 记录编号，0 表示全部
	 */
	@SuppressWarnings("unchecked")
	public final void requestSave(int index) {
		List runList = this.runList;
		synchronized (runList) {
			// Duplicates are checked, the save added and the worker checked under the list lock,
			// the lock under which the worker ends when it finds the list empty.
			for (Iterator i = runList.iterator(); i.hasNext();) {
				Run run = (Run) i.next();
				if (run.target == this && run.id == index) {
					return;
				}
			}

			Run run = Pools.obtain(Run.class);
			run.target = this;
			run.id = index;
			runList.add(run);

			// 没有存活的保存线程时启动一个新线程
			if (thread == null || !thread.isAlive()) {
				thread = new Thread(this);
				thread.start();
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		List runList = this.runList;
		while (true) {
			synchronized (runList) {
				if (runList.isEmpty()) {
					thread = null;
					return;
				}
			}
			// Entries are removed only here, in FIFO order, and each Run goes back to the pool
			// after its save.
			Run run = (Run) runList.remove(0);
			run.run();
			Pools.free(run);
		}
	}

	/**
	 * Index 0 calls save(i) for each record, and each call closes the store, so the next one
	 * reopens it. Errors are printed and the store closed, not rethrown.
	 */
	public void save(int index) {
		try {
			open();
			if (index == 0) {
				for (int i = 1; i <= size; i++) {
					save(i);
				}
			} else if (index > 0) {
				HashStore store = Pools.obtain(HashStore.class);
				save(index, store);
				// The digest covers the store text before the key is added, which is what load
				// recomputes after removing it.
				if (md5) {
					store.putString(MD5_KEY, EncryptUtils.toMD5(store.toString() + md5Attach));
				}
				byte[] b = store.save();
				if (compress) {
					b = QuickLZ.compress(b, 1);
				}
				recordStore.setRecord(index, b, 0, b.length);
				Pools.free(store);
			}
			close();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	/**
	 * The subclass writes record index into entity; the entity is pooled and freed once the bytes
	 * are written.
	 */
	public abstract void save(int index, HashStore entity);

	/**
	 * Applies to later saves and loads, so records saved with a different value then fail
	 * validation.
	 */
	public final void setMD5Attach(String md5Attach) {
		this.md5Attach = md5Attach;
	}

	public int size() {
		return size;
	}

	@Override
	public String toString(){
		try {
			open();
			HashStore store = Pools.obtain(HashStore.class);
			for(int i=1;i<=size;i++){
				byte[] buf = recordStore.getRecord(i);
				if(buf!=null){
					store.putString(String.valueOf(i), new String(buf));
				}
			}
			String text = store.saveToString();
			Pools.free(store);
			close();
			return text;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns at once when no worker thread is recorded.
	 */
	public void waitOver() {
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When both are false, records are stored as plain serialised HashStores, with no digest and
	 * no compression.
	 */
	boolean md5 = false;
	boolean compress = false;
	

	String name;
	boolean isOpen;
	int size;

	String md5Attach;

	RecordStore recordStore;

	/**
	 * Pending Run saves shared with the worker thread and locked by requestSave and run; thread is
	 * the current worker or null.
	 */
	List runList;
	Thread thread;

}
