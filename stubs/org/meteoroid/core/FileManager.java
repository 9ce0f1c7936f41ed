// Stand-in for the Android converter's FileManager: the app's private files, kept as plain files
// in one folder, -Dfilemanager.dir or else ~/.imarpg/files, so they survive restarts.
package org.meteoroid.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileManager {
	private static File file(String name) {
		String dir = System.getProperty("filemanager.dir");
		if (dir == null) {
			dir = System.getProperty("user.home") + File.separator + ".imarpg" + File.separator + "files";
		}
		return new File(dir, name);
	}

	public static boolean exists(String name) {
		return file(name).exists();
	}

	public static boolean delete(String name) {
		return file(name).delete();
	}

	public static InputStream openInput(String name) throws IOException {
		return new FileInputStream(file(name));
	}

	public static OutputStream openOutput(String name) throws IOException {
		File f = file(name);
		f.getParentFile().mkdirs();
		return new FileOutputStream(f);
	}

	public static List<String> listByPrefix(String prefix) {
		List<String> names = new ArrayList<String>();
		String[] all = file("").list();
		if (all != null) {
			for (int i = 0; i < all.length; i++) {
				if (all[i].startsWith(prefix)) {
					names.add(all[i]);
				}
			}
		}
		return names;
	}
}
