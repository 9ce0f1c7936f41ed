/*
 * Tests Repository slots, the MD5 signs on RecordStore records and files, two handles on one
 * store, the queued background save and the RMS file format. Every test writes under a temporary
 * folder that is set as filemanager.dir before it runs.
 */
package engine.util.rms;

import static org.junit.Assert.*;

import com.dorromex.store.RecordEnumeration;
import com.dorromex.store.RecordStore;
import com.dorromex.store.RecordStoreException;

import engine.util.QuickLZ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two slots with md5 on; save appends the index it receives, so a loaded value shows which
	 * index the save was given.
	 */
	static class Slots extends Repository {
		String value;

		Slots(String name) {
			super(name, 2);
			md5 = true;
		}

		protected void load(int index, HashStore h) {
			value = h.getString("v", null);
		}

		public void save(int index, HashStore h) {
			h.putString("v", value + index);
		}
	}

	@Before
	public void useTempFolder() {
		System.setProperty("filemanager.dir", tmp.getRoot().getPath());
	}

	@Test
	public void storeRoundTripsWithItsSigns() throws Exception {
		Slots slots = new Slots("slots");
		slots.value = "h\u00e9llo=";
		slots.save(0);
		Slots read = new Slots("slots");
		read.load(2);
		// The loaded text ends in 2, so the callback received index 2 even though save was asked
		// for 0.
		assertEquals("h\u00e9llo=2", read.value);

		// A record written without the salted MD5 key fails validation.
		RecordStore store = RecordStore.openOrCreate("slots", false);
		byte[] forged = "v=forged\n".getBytes();
		// Record 1 is overwritten with plain text that carries no salted MD5 key.
		store.setRecord(1, forged, 0, forged.length);
		store.closeRecordStore();
		try {
			read.load(1);
			fail("forged record accepted");
		} catch (RMSValidateException expected) {
		}

		// The store file carries an MD5 sign of its own: a changed byte makes RecordStore refuse it.
		File file = new File(tmp.getRoot(), "rms_slots");
		byte[] data = Files.readAllBytes(file.toPath());
		// A single flipped bit must make the whole store file fail to open.
		data[data.length - 35] ^= 1;
		Files.write(file.toPath(), data);
		try {
			RecordStore.openOrCreate("slots", false);
			fail("changed store file accepted");
		} catch (RecordStoreException expected) {
		}
	}

	@Test
	public void aSecondHandleSeesADeleteAndADestroyedEnumerationStopsFollowingTheStore() throws Exception {
		// Both handles see the same store, so after a delete through one, the other reports one
		// record of 2 bytes.
		RecordStore one = RecordStore.openOrCreate("two", true);
		one.addRecord(new byte[] { 1 }, 0, 1);
		one.addRecord(new byte[] { 2, 2 }, 0, 2);
		RecordStore other = RecordStore.openOrCreate("two", false);
		one.deleteRecord(1);
		assertEquals(1, other.getNumRecords());
		assertEquals(2, other.getSize());

		RecordEnumeration records = one.enumerateRecords(null, null, true);
		// Once destroyed, the enumeration no longer follows the store; the add still succeeds and
		// the count becomes 2.
		records.destroy();
		one.addRecord(new byte[] { 3 }, 0, 1);
		assertEquals(2, one.getNumRecords());
	}

	@Test
	public void requestSaveRunsASaveAskedForAsTheWorkerEndsAndOnAStoreRefusedAtTheStart() throws Exception {
		final CountDownLatch emptied = new CountDownLatch(1);
		// run is held for 300 ms after the worker has found its queue empty, so the second request
		// arrives while that worker is still alive; the save of "b" must run anyway.
		Slots slots = new Slots("queued") {
			public void run() {
				super.run();
				emptied.countDown();
				try {
					Thread.sleep(300); // the worker has found the queue empty and not yet ended
				} catch (InterruptedException e) {
				}
			}
		};
		slots.value = "a";
		slots.requestSave(1);
		emptied.await();
		slots.value = "b";
		slots.requestSave(1);
		slots.waitOver();
		slots.load(1);
		assertEquals("b1", slots.value);

		File file = new File(tmp.getRoot(), "rms_queued");
		byte[] data = Files.readAllBytes(file.toPath());
		// The changed byte makes the store refuse to open; requestSave followed by waitOver must
		// still return instead of hanging.
		data[30] ^= 1;
		Files.write(file.toPath(), data);
		Slots refused = new Slots("queued");
		refused.requestSave(1);
		refused.waitOver();
	}

	@Test
	public void rmsFileSavesLoadsAndChecksItsSign() throws Exception {
		// A one-element array lets the anonymous Savable change the value it shares with the test.
		final String[] value = { "42" };
		Savable savable = new Savable() {
			public void get(HashStore h) {
				value[0] = h.getString("k", null);
			}

			public void put(HashStore h) {
				h.putString("k", value[0]);
			}
		};
		File file = tmp.newFile("save.dat");
		RMS rms = RMS.getRMS(true, "salt");
		rms.register(file, savable);
		rms.save(file);
		value[0] = null;
		rms.load(file);
		assertEquals("42", value[0]);

		HashStore forged = new HashStore();
		forged.putString("k", "43");
		// Under key "-1" the file carries a 32-hex sign that does not match the salted one.
		forged.putString("-1", "0123456789abcdef0123456789abcdef");
		FileOutputStream out = new FileOutputStream(file);
		out.write(QuickLZ.compress(forged.save(), 1));
		out.close();
		try {
			rms.load(file);
			fail("wrong sign accepted");
		} catch (RMSValidateException expected) {
		}
		// The rejected load leaves the value at 42, so the Savable never received the forged 43.
		assertEquals("42", value[0]);

		// The missing folder must make save throw IOException instead of passing silently.
		File nowhere = new File(tmp.getRoot(), "missing/save.dat");
		rms.register(nowhere, savable);
		try {
			rms.save(nowhere);
			fail("a save that was not written taken as done");
		} catch (IOException expected) {
		}
	}
}
