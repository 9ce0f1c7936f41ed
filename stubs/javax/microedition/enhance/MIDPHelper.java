// Stand-in for the Android converter's MIDPHelper: reads a resource bundled with the game.
// MicroEmulator loads it from the JVM class path, where the game's resources also are.
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {
	public static InputStream d(Class c, String path) {
		return MIDPHelper.class.getResourceAsStream(path);
	}
}
