/*
 * Runs Log against MicroEmulator's JSR-75 file system with its home moved to a temporary folder.
 * It checks that two messages become two lines, each made of a date, a tab and a bracketed level.
 * The finally block restores the home property and Log even when an assertion fails.
 */
package engine.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.io.file.FileSystemRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initWritesDatedLinesToTheFileUrl() throws Exception {
		// MicroEmulator's JSR-75 keeps its roots in ${user.home}/.microemulator/filesystem.
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			String root = (String) FileSystemRegistry.listRoots().nextElement();
			Log.init("file:///" + root + "test.log");
			Log.info("started");
			Log.error("failed");
			Log.close();
			// ISO-8859-1 maps every byte to a character, so reading cannot fail on the log's
			// encoding.
			List<String> lines = Files.readAllLines(
					new File(tmp.getRoot(), ".microemulator/filesystem/" + root + "test.log").toPath(),
					StandardCharsets.ISO_8859_1);
			// Six two-digit fields; the ".*" that follows lets anything stand between the time and
			// the tab.
			String date = "\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
			assertEquals(2, lines.size());
			assertTrue(lines.get(0), lines.get(0).matches(date + ".*\t\\[Info\\]started"));
			assertTrue(lines.get(1), lines.get(1).matches(date + ".*\t\\[Error\\]failed"));
		} finally {
			System.setProperty("user.home", home);
			Log.init(null);
		}
	}
}
