/*
 * Works out once, at class load, whether the code runs on Android and which directory holds app
 * files, and serves both through static getters. The platform is taken as Android when an
 * Android-only class loads. In that case the directory is an App folder under the files directory
 * of the activity got by reflection; otherwise it is a fixed desktop path.
 */
package engine.util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppUtils {
	static boolean isAndroid;
	static File appDir;

	static {
		try {
			Class.forName("android.content.OperationApplicationException");
			isAndroid = true;
			try {
				// Each reflective failure is only printed, leaving isAndroid true and appDir null,
				// so getFileDir can then return null.
				Class c = Class.forName("org.meteoroid.core.l");
				Method m = c.getMethod("getActivity");
				Object activity = m.invoke(null);
				m = activity.getClass().getMethod("getFilesDir");
				appDir = (File) m.invoke(activity);
				appDir = new File(appDir, "App");
				appDir.mkdir();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (ClassNotFoundException e) {
			isAndroid = false;
			appDir = new File("Y:/KEmulator_1.0/file/App");
			appDir.mkdirs();
		}
	}

	public static File getFileDir() {
		return appDir;
	}

	public static boolean isAndroid() {
		return isAndroid;
	}
}
