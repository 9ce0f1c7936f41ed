/*
 * Maps files to Savable objects in one shared instance and moves each object's data through a
 * pooled HashStore to and from its file. save asks the Savable to put its data, optionally adds an
 * MD5 of the store text plus md5Attach under key "-1", serialises the store and optionally
 * QuickLZ-compresses it. load reverses these steps and verifies the digest before handing the
 * store to the Savable's get. A file must be registered before load or save, or a RuntimeException
 * is thrown.
 */
package engine.util.rms;

import engine.util.EncryptUtils;
import engine.util.IOUtils;
import engine.util.QuickLZ;
import engine.util.pool.Pools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class RMS {
	private static final String MD5_KEY = "-1";

	private static RMS rms;

	/**
	 * The first call fixes compress and md5Attach; later calls return the same instance and ignore
	 * their arguments.
	 */
	public static RMS getRMS(boolean compress, String md5Attach) {
		if (rms == null) {
			rms = new RMS(compress, md5Attach);
		}
		return rms;
	}

	boolean compress;
	String md5Attach;
	HashMap map;

	RMS(boolean compress, String md5Attach) {
		this.compress = compress;
		this.md5Attach = md5Attach;
		map = new HashMap();
	}

	public void load(File f) throws RMSValidateException, IOException {
		if (!map.containsKey(f)) {
			throw new RuntimeException("请先注册该文件：" + f.getAbsolutePath());
		}
		HashStore hashStore = Pools.obtain(HashStore.class);
		FileInputStream input = null;
		try {
			input = new FileInputStream(f);
			byte[] b = IOUtils.toByteArray(input);
			input.close();
			// An empty file leaves the Savable untouched.
			if (b != null && b.length > 0) {
				hashStore.load(compress? QuickLZ.decompress(b): b);
				if (md5Attach != null) {
					// The digest entry is removed before hashing, so the text hashed matches what
					// save hashed before it added the entry.
					String md5 = (String) hashStore.remove(MD5_KEY);
					// A missing digest is accepted only when the store is otherwise empty.
					if ((md5 == null && hashStore.size() > 0)
							|| (md5 != null && !md5.equals(EncryptUtils.toMD5(hashStore.toString() + md5Attach)))) {
						throw new RMSValidateException("读档校验失败！path:" + f.getAbsolutePath());
					}
				}
				Savable savable = (Savable) map.get(f);
				savable.get(hashStore);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Pools.free(hashStore);
		}
	}

	public void register(File f, Savable savable) {
		map.put(f, savable);
	}

	public void save(File f) throws IOException {
		if (!map.containsKey(f)) {
			throw new RuntimeException("请先注册该文件：" + f.getAbsolutePath());
		}
		HashStore hashStore = Pools.obtain(HashStore.class);
		FileOutputStream output = null;
		try {
			// Opening the stream truncates the file before the new data is written.
			output = new FileOutputStream(f);
			Savable savable = (Savable) map.get(f);
			savable.put(hashStore);
			if (md5Attach != null) {
				hashStore.putString(MD5_KEY, EncryptUtils.toMD5(hashStore.toString() + md5Attach));
			}
			byte[] b = hashStore.save();
			output.write(compress? QuickLZ.compress(b, 1): b);
			output.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Pools.free(hashStore);
		}
	}

}
