// Start of the game with the stand-in of its HTTP server: starts GameHttpServer on a free loopback
// port, points this JVM's HTTP at it (http.proxyHost / http.proxyPort, which MicroEmulator's
// HttpConnection follows), then runs MicroEmulator with the same arguments (a first argument
// --headless runs org.microemu.app.Headless, with no display, in place of org.microemu.app.Main).
package me.gall.game.httpstub;

public final class Launcher {
	public static void main(String[] args) throws Exception {
		int port = GameHttpServer.startAsProxy();
		System.out.println("[game-http] the game's HTTP server stand-in listens on 127.0.0.1:" + port);
		if (args.length > 0 && args[0].equals("--headless")) {
			String[] rest = new String[args.length - 1];
			System.arraycopy(args, 1, rest, 0, rest.length);
			org.microemu.app.Headless.main(rest);
		} else {
			org.microemu.app.Main.main(args);
		}
	}
}
