/*
 * Tests persistence against a store set of its own, keyed "savestest". The @Before method deletes
 * its 28 slot files and its command file, and open builds a new game's state with a fresh
 * SaveManager and CommandRepository, loading as a restart would when asked. The tests save and
 * load single slots and ALL, check that slot n writes only store n-1, and check that a byte
 * changed by hand makes only that store be refused. They also drive the backups form's Save now,
 * New game, backup restore and offline failure by taps. The @After method puts back the game's
 * key, state and store objects.
 */
package me.gall.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.meteoroid.core.FileManager;

import com.app.core.online.CloudSave;
import com.app.storage.CommandRepository;
import com.app.storage.SaveManager;
import com.game.online.service.PlayerSession;
import com.game.online.service.SgpConnection;

/** Saves: SaveManager's 28 slots and their stores, the global flags, the backups form's save and new game. */
public class SavesTest {
	static final String KEY = "savestest";

	private SaveManager gameSaves;
	private CommandRepository gameFlags;

	@Before
	public void ownStores() throws Exception {
		TestEmulator.bootToHub();
		GameCanvas.mainPanel.child().close();
		GameCanvas.mainPanel.msgText = -1;
		gameSaves = GameCanvas.saveManager;
		gameFlags = GameCanvas.commandRepository;
		// The key is set before any store is opened, so the files the slots write are the ones
		// store(i) names; the 28 deletes give every test empty slots.
		GameCanvas.memberKey = KEY;
		for (int i = 0; i < 28; i++) {
			FileManager.delete(store(i).getName());
		}
		FileManager.delete("rms_" + KEY + "_command");
		open(false);
	}

	@After
	public void backToTheGamesStores() {
		GameCanvas.memberKey = "save";
		GameCanvas.initPlayers();
		GameCanvas.initSaveData();
		// formFields is reset with the rest because the flags repository loads into it:
		// formFields[0] round-trips through saveRepo and loadRepo in these tests.
		GameCanvas.formFields = new int[8];
		GameCanvas.saveManager = gameSaves;
		GameCanvas.commandRepository = gameFlags;
	}

	/** A new game's state and the stores opened as at boot (GameCanvas.boot); load: read too, as a restart does. */
	static void open(boolean load) {
		GameCanvas.initPlayers();
		GameCanvas.initSaveData();
		GameCanvas.formFields = new int[8];
		GameCanvas.saveManager = new SaveManager();
		GameCanvas.commandRepository = new CommandRepository(KEY + "_command");
		if (load) {
			GameCanvas.saveManager.applySlot(false, SaveManager.ALL);
			GameCanvas.commandRepository.loadRepo(CommandRepository.COMMAND);
		}
	}

	/**
	 * Builds the file path under the filemanager.dir system property; index is the slot number
	 * minus one, since slot n writes store n-1.
	 */
	static File store(int index) {
		return new File(System.getProperty("filemanager.dir"), "rms_" + KEY + "_" + index);
	}

	@Test
	public void aSlotSavedThroughSaveManagerLoadsBack() {
		open(true); // a first start reads the empty stores: the new game's names stand
		assertEquals("Hero", GameCanvas.players[0].actorName);
		GameCanvas.players[0].labels[0] = "4321";
		GameCanvas.saveManager.applySlot(true, SaveManager.PLAYER_TEAM_VALUE);
		GameCanvas.players[0].labels[0] = "0";
		GameCanvas.saveManager.applySlot(false, SaveManager.PLAYER_TEAM_VALUE);
		assertEquals("4321", GameCanvas.players[0].labels[0]);
		// Saving ALL and reopening with a load reads actorId and actorName from the stores, which
		// still hold the new game's values.
		GameCanvas.saveManager.applySlot(true, SaveManager.ALL);
		open(true);
		assertEquals("and after a restart", "hero Hero", GameCanvas.players[0].actorId + " " + GameCanvas.players[0].actorName);
	}

	@Test
	public void theBackupsFormSavesSlotsAndFlagsAndNewGameDeletesTheSaveAfterAYes() throws Exception {
		TestEmulator.tap(80, 395); // hub: Save / backups
		Widget form = GameCanvas.mainPanel.top();
		assertEquals(GameConstants.FORM_BACKUPS, form.formId);
		// Ticks up to 400 times with 5 ms sleeps until the backup list has loaded, so the Save now
		// tap acts on a ready form.
		for (int i = 0; i < 400 && !PlayerSession.backupLoaded; i++) {
			GameCanvas.tick();
			Thread.sleep(5);
		}
		GameCanvas.players[0].labels[0] = "55";
		GameCanvas.formFields[0] = 7;
		TestEmulator.tap(150, 430); // Save now
		TestEmulator.settle();
		GameCanvas.players[0].labels[0] = "0";
		GameCanvas.formFields[0] = 0;
		// Clearing both values and then reading them back shows that Save now wrote a slot (gold
		// "55") and the flags (formFields[0] 7).
		GameCanvas.saveManager.applySlot(false, SaveManager.PLAYER_TEAM_VALUE);
		GameCanvas.commandRepository.loadRepo(CommandRepository.COMMAND);
		assertEquals("55", GameCanvas.players[0].labels[0]);
		assertEquals(7, GameCanvas.formFields[0]);

		TestEmulator.tap(250, 430); // New game
		assertEquals(7619, form.msgText);
		// In a confirm box, button 2 is the refusal and button 1 the acceptance, as
		// msgButtonRect's index selects.
		int[] no = GameCanvas.msgButtonRect(form, 2);
		TestEmulator.tap(no[0] + 5, no[1] + 5);
		assertEquals("no: nothing deleted", "55", GameCanvas.players[0].labels[0]);

		TestEmulator.tap(250, 430);
		int[] yes = GameCanvas.msgButtonRect(form, 1);
		TestEmulator.tap(yes[0] + 5, yes[1] + 5);
		assertEquals("0", GameCanvas.players[0].labels[0]);
		// Gold is marked "x" before the load: if it stays "x", the deleted store gave nothing
		// back, while formFields[0] keeps 7 because New game leaves the flag store alone.
		GameCanvas.players[0].labels[0] = "x";
		GameCanvas.formFields[0] = 0;
		GameCanvas.saveManager.applySlot(false, SaveManager.PLAYER_TEAM_VALUE);
		GameCanvas.commandRepository.loadRepo(CommandRepository.COMMAND);
		assertEquals("the slot's store is empty", "x", GameCanvas.players[0].labels[0]);
		assertEquals("the settings stay", 7, GameCanvas.formFields[0]);
	}

	@Test
	public void saveNowPutsABackupOnTheServerAndATappedBackupBringsTheSavedGameBackAfterAYes() throws Exception {
		TestEmulator.tap(80, 395); // hub: Save / backups
		Widget form = GameCanvas.mainPanel.top();
		TestEmulator.settle();
		GameCanvas.players[0].labels[0] = "300";
		TestEmulator.tap(150, 430); // Save now
		TestEmulator.settle();
		assertEquals(1, PlayerSession.backups.size());
		Properties listed = (Properties) PlayerSession.backups.get(0);
		assertEquals("Hero", listed.getProperty(PlayerSession.SAVE_DES_NAME));
		// Compares with today's date in the listing's own pattern, so the backup must carry the
		// day it was made.
		assertEquals(new SimpleDateFormat("yyyy年MM月dd日备份").format(new Date()), listed.getProperty(PlayerSession.SAVE_DES_DATE));

		GameCanvas.players[0].labels[0] = "20";
		TestEmulator.tap(150, 120); // the backup
		assertEquals(7615, form.msgText);
		int[] yes = GameCanvas.msgButtonRect(form, 1);
		TestEmulator.tap(yes[0] + 5, yes[1] + 5);
		assertEquals("300", GameCanvas.players[0].labels[0]);
		open(true);
		assertEquals("and after a restart", "300", GameCanvas.players[0].labels[0]);
		assertTrue(CloudSave.downloaded);
	}

	@Test
	public void offLineSaveNowShowsTheNetworkErrorAndPutsNoBackupOnTheServer() throws Exception {
		TestEmulator.tap(80, 395);
		Widget form = GameCanvas.mainPanel.top();
		TestEmulator.settle();
		// String.valueOf turns a null download into text as well, so the before-and-after
		// comparison holds whether or not the server held a backup.
		String held = String.valueOf(SgpConnection.sgpApi.download(PlayerSession.player));
		// Setting imarpg.network to false and calling checkNetworkReady takes the game offline;
		// the finally block clears the property and checks again, so later tests are back online.
		System.setProperty("imarpg.network", "false");
		GameCanvas.checkNetworkReady();
		try {
			TestEmulator.tap(150, 430);
			TestEmulator.settle();
			assertEquals(6846, form.msgText);
			assertEquals(held, String.valueOf(SgpConnection.sgpApi.download(PlayerSession.player)));
		} finally {
			System.clearProperty("imarpg.network");
			GameCanvas.checkNetworkReady();
		}
	}

	/** One mark in the block of each of several slots, read back as one line. */
	static String marks() {
		// Reads one value from each of several slot blocks into a single line; an empty misc panel
		// prints "-", so the line is defined before anything is given.
		TalentNode misc = GameCanvas.panels[5].next;
		return (misc == null ? "-" : misc.index + "x" + GameCanvas.parseCount(misc.text)) + " " + GameCanvas.counters[0]
				+ " " + GameCanvas.noticeText + " " + GameCanvas.normalBoard.getLevelTotals()[0] + " "
				+ GameCanvas.players[0].resIds[0] + " " + GameCanvas.missionProgress[0] + " "
				+ GameCanvas.players[0].actorId + " " + GameCanvas.players[0].labels[0] + " "
				+ GameCanvas.dutyBoard.getLevelTotals()[0] + " " + GameCanvas.price;
	}

	@Test
	public void eachSlotWritesOnlyItsOwnStoreAndReadsItsOwnBlockBack() throws Exception {
		// The values 12 to 28 differ from a new game's, so marks() after the reload can only match
		// if each came back from its store.
		GameCanvas.giveItem(1, 5, 3, null, 0); // ENTITY_MISC (4) keeps panels[5]
		GameCanvas.counters[0] = 12;
		GameCanvas.noticeText = "n14";
		GameCanvas.normalBoard.getLevelTotals()[0] = 16;
		GameCanvas.players[0].resIds = new int[] { 19, 0, 0 };
		GameCanvas.missionProgress[0] = 20;
		GameCanvas.players[0].actorId = "n21";
		GameCanvas.players[0].labels[0] = "22";
		GameCanvas.dutyBoard.getLevelTotals()[0] = 25;
		GameCanvas.price = 28;
		String saved = marks();
		// For each slot n from 1 to 28, snapshots all 28 files, saves that one slot and asserts
		// that only file n-1 changed.
		for (int n = 1; n <= 28; n++) {
			byte[][] before = new byte[28][];
			for (int i = 0; i < 28; i++) {
				before[i] = Files.readAllBytes(store(i).toPath());
			}
			GameCanvas.saveManager.applySlot(true, n);
			for (int i = 0; i < 28; i++) {
				boolean written = !Arrays.equals(before[i], Files.readAllBytes(store(i).toPath()));
				assertEquals("slot " + n + ", store " + i, i == n - 1, written);
			}
		}
		// Resets to a new game and loads ALL; equal marks show that every slot reads back the
		// block it wrote.
		GameCanvas.initPlayers();
		GameCanvas.initSaveData();
		GameCanvas.saveManager.applySlot(false, SaveManager.ALL);
		assertEquals(saved, marks());
	}

	@Test
	public void aStoreChangedByHandIsRefusedAndTheOtherSlotsStillLoad() throws Exception {
		GameCanvas.counters[0] = 12;
		GameCanvas.players[0].labels[0] = "22";
		GameCanvas.formFields[0] = 3;
		GameCanvas.saveManager.applySlot(true, SaveManager.ALL);
		GameCanvas.commandRepository.saveRepo(CommandRepository.COMMAND);
		for (File f : new File[] { store(SaveManager.OTHER - 1), new File(store(0).getParent(), "rms_" + KEY + "_command") }) {
			byte[] data = Files.readAllBytes(f.toPath());
			// Flipping one bit at byte 30 of the OTHER store and of the flags file alters them by
			// hand. open(true) must then leave counters[0] and formFields[0] at a new game's 0,
			// while the player slot still loads "22".
			data[30] ^= 1;
			Files.write(f.toPath(), data);
		}
		open(true);
		assertEquals("OTHER refused", 0, GameCanvas.counters[0]);
		assertEquals("flags refused", 0, GameCanvas.formFields[0]);
		assertEquals("the slot after it still loads", "22", GameCanvas.players[0].labels[0]);
	}
}
