// Stand-in for the Android converter's Lifecycle: on Android resume() brought the activity's view
// back. Under MicroEmulator there is nothing to do: the MIDlet re-shows its canvas itself.
package com.port.lib.app;

public final class Lifecycle {
	public static void resume() {
	}
}
