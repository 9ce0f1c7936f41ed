/*
 * Platform entry point that opens a timestamped log file, binds the display, starts the game
 * canvas on its own thread on the first start, resumes it on later starts, and closes the log when
 * destroyed. The instance, display and canvas are static, so they outlive a single startApp call.
 */
package me.gall.game;

import engine.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.midlet.MIDlet;

public class IMARPGAndroid extends MIDlet implements Refreshable {
	static IMARPGAndroid instance;
	static javax.microedition.lcdui.Display display = null;
	static GameCanvas game = null;
	public static boolean debug = false;

	public IMARPGAndroid() {
		instance = this;
	}

	@Override
	public void destroyApp(boolean unconditional) {
		try {
			Log.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}

	@Override
	public void startApp() {
		try {
			// Each field of the stamp is two digits, so each start writes a new log file name,
			// down to the second.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			String sdcard = "";
			Enumeration<String> roots = javax.microedition.io.file.FileSystemRegistry.listRoots();
			// Only the last root listed is kept, so the log goes under that root.
			while (roots.hasMoreElements()) {
				sdcard = roots.nextElement();
				System.out.println(sdcard);
			}
			Log.init("file:///" + sdcard + "ZSZZ_" + sdf.format(new Date())
					+ ".log");

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (display == null) {
			display = javax.microedition.lcdui.Display.getDisplay(this);
		}
		// The canvas and its thread are created once; later startApp calls only resume, and only
		// when bootPhase is above 4.
		if (game == null) {
			game = new GameCanvas();
			display.setCurrent(game);
			new Thread(game).start();
			GameCanvas.paused = true;
		} else if (GameCanvas.bootPhase > 4) {
			GameCanvas.checkNetworkReady();
			com.port.lib.app.Lifecycle.resume();
			GameCanvas.tickTimers();
		}
	}

	@Override
	public void pauseApp() {
		// Sets appPaused, not paused, before the platform is told the app is paused.
		GameCanvas.appPaused = true;
		notifyPaused();
	}

}
