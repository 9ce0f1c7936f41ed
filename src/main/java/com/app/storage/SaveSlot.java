package com.app.storage;

import engine.util.pool.Pools;
import engine.util.rms.HashStore;
import engine.util.rms.Repository;

import java.io.IOException;
import java.util.Vector;

import me.gall.game.BattleStats;
import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.TalentNode;

/**
 * One save slot of SaveManager: a store of one record. The slot id (index + 1, see the SaveManager
 * constants) picks what the record holds: slots 1 to 11 hold the entity list
 * GameCanvas.panels[id + 1], slot 13 the friend list BattleStats.registry, the others the
 * GameSaveIo pair of their block. VERSION (15) and ENTITY_WEAPON_ALCHEMY (27) have no block and
 * keep an empty record.
 */
public class SaveSlot extends Repository implements Refreshable {
	/** The slot's only record, the name SaveManager loads and saves. */
	public static final int RECORD = 1;
	/** The key a list slot keeps its list under. */
	private static final String LIST = "0";

	/** The slot id, from 1. */
	private final int id;

	/**
	 * @param index
	 *            : the slot's index in SaveManager.slots, its id minus one
	 */
	public SaveSlot(String name, int index) {
		// The name is passed on unchanged; only id decides which block the slot holds.
		super(name, RECORD);
		// Index 0 becomes id 1, to match the SaveManager slot constants.
		this.id = index + 1;
	}

	@Override
	protected void load(int index, HashStore store) {
		try {
			// A failed block is printed and the other slots still load.
			switch (id) {
			case SaveManager.ENTITY_PET_CARD:
			case SaveManager.ENTITY_WEAPON_CARD:
			case SaveManager.ENTITY_SKILL_CARD:
			case SaveManager.ENTITY_MISC:
			case SaveManager.ENTITY_WEAPON:
			case SaveManager.ENTITY_PET_COMMON:
			case SaveManager.ENTITY_PET_RARITY:
			case SaveManager.ENTITY_SKILL_INITIATIVE:
			case SaveManager.ENTITY_SKILL_PASSIVITY:
			case SaveManager.ENTITY_TRIGRAM_BAG:
			case SaveManager.ENTITY_TRIGRAM_EQUIP:
				// Slot id and panel index are two apart: slot 1 reads panels[2].
				read(store, GameCanvas.panels[id + 1], LIST);
				break;
			case SaveManager.OTHER:
				GameSaveIo.loadProfile(store);
				break;
			case SaveManager.FRIEND:
				readFriends(store, BattleStats.registry, LIST);
				break;
			case SaveManager.EVENT:
				GameSaveIo.loadNotice(store);
				break;
			case SaveManager.EXPEDITION:
				GameSaveIo.loadExpedition(store);
				break;
			case SaveManager.PLAYER_PET:
				GameSaveIo.loadPetSlot(store);
				break;
			case SaveManager.PLAYER_WEAPON:
				GameSaveIo.loadEquipmentData(store);
				break;
			case SaveManager.BUILD_LV:
				GameSaveIo.loadExtraValues(store);
				break;
			case SaveManager.MISSION:
				GameSaveIo.loadMissionData(store);
				break;
			case SaveManager.PLAYER_TEAM:
				GameSaveIo.loadActorSlots(store);
				break;
			case SaveManager.PLAYER_TEAM_VALUE:
				GameSaveIo.loadActorValues(store);
				break;
			case SaveManager.PLAYER_SERVER:
				GameSaveIo.loadPendingCode(store);
				break;
			case SaveManager.PLAYER_SGP:
				GameSaveIo.loadItemMap(store);
				break;
			case SaveManager.EXPEDITION_DUTY:
				GameSaveIo.loadExpeditionDuty(store);
				break;
			case SaveManager.EXPEDITION_LIMIT:
				GameSaveIo.loadPlayerStats(store);
				break;
			case SaveManager.ONLINE_STORE:
				GameSaveIo.loadBattleData(store);
				break;
			// Ids with no case, such as VERSION, read nothing and leave the game state unchanged.
			default:
				break;
			}
		} catch (IOException e) {
			// Only these checked exceptions are caught; a runtime exception from a block reaches
			// the caller.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void save(int index, HashStore store) {
		// Unlike load, save catches nothing, so any exception from a block reaches the caller.
		switch (id) {
		case SaveManager.ENTITY_PET_CARD:
		case SaveManager.ENTITY_WEAPON_CARD:
		case SaveManager.ENTITY_SKILL_CARD:
		case SaveManager.ENTITY_MISC:
		case SaveManager.ENTITY_WEAPON:
		case SaveManager.ENTITY_PET_COMMON:
		case SaveManager.ENTITY_PET_RARITY:
		case SaveManager.ENTITY_SKILL_INITIATIVE:
		case SaveManager.ENTITY_SKILL_PASSIVITY:
		case SaveManager.ENTITY_TRIGRAM_BAG:
		case SaveManager.ENTITY_TRIGRAM_EQUIP:
			// Writes the same list that load reads, panels[id + 1].
			write(store, GameCanvas.panels[id + 1], LIST);
			break;
		case SaveManager.OTHER:
			GameSaveIo.saveProfile(store);
			break;
		case SaveManager.FRIEND:
			writeFriends(store, BattleStats.registry, LIST);
			break;
		case SaveManager.EVENT:
			GameSaveIo.saveNotice(store);
			break;
		case SaveManager.EXPEDITION:
			GameSaveIo.saveExpedition(store);
			break;
		case SaveManager.PLAYER_PET:
			GameSaveIo.savePetSlot(store);
			break;
		case SaveManager.PLAYER_WEAPON:
			GameSaveIo.saveEquipmentData(store);
			break;
		case SaveManager.BUILD_LV:
			GameSaveIo.saveExtraValues(store);
			break;
		case SaveManager.MISSION:
			GameSaveIo.saveMissionData(store);
			break;
		case SaveManager.PLAYER_TEAM:
			GameSaveIo.saveActorSlots(store);
			break;
		case SaveManager.PLAYER_TEAM_VALUE:
			GameSaveIo.saveActorValues(store);
			break;
		case SaveManager.PLAYER_SERVER:
			GameSaveIo.savePendingCode(store);
			break;
		case SaveManager.PLAYER_SGP:
			GameSaveIo.saveItemMap(store);
			break;
		case SaveManager.EXPEDITION_DUTY:
			GameSaveIo.saveExpeditionDuty(store);
			break;
		case SaveManager.EXPEDITION_LIMIT:
			GameSaveIo.savePlayerStats(store);
			break;
		case SaveManager.ONLINE_STORE:
			GameSaveIo.saveDeckData(store);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the list stored under key into the list that starts at head: its old nodes go back to
	 * the pool and each stored entity becomes a new node, in the stored order. An absent key leaves
	 * the list as it is.
	 */
	public static void read(HashStore store, TalentNode head, String key) throws IOException {
		String[] rows = (String[]) store.getArray(key, String[].class);
		if (rows == null) {
			return;
		}
		// The old nodes go back to the pool before the rebuild, so no reference to them should be
		// kept across a load.
		head.recycleChildren();
		// The head is cut loose so the new nodes are appended to an empty list.
		head.next = null;
		TalentNode tail = head;
		for (int i = 0; i < rows.length; i++) {
			// Null rows are skipped, so the rebuilt list can be shorter than the stored array.
			if (rows[i] != null) {
				EntityStore entity = new EntityStore();
				entity.get(parse(rows[i]));
				tail.insertAfter(entity.getEntity());
				// Moves the tail onto the node just inserted, which keeps the stored order.
				tail = tail.next;
			}
		}
	}

	/**
	 * Writes the list after head under key, one EntityStore record per node. An empty list is
	 * written too, so a load empties the list.
	 */
	public static void write(HashStore store, TalentNode head, String key) {
		// Counted first so the array is sized exactly: three nodes give three rows.
		int count = 0;
		for (TalentNode node = head.next; node != null; node = node.next) {
			count++;
		}
		String[] rows = new String[count];
		int i = 0;
		for (TalentNode node = head.next; node != null; node = node.next) {
			// Each row borrows a pooled store and returns it once its text has been taken.
			HashStore row = Pools.obtain(HashStore.class);
			new EntityStore(node).put(row);
			rows[i++] = row.saveToString();
			Pools.free(row);
		}
		store.putArray(key, rows);
	}

	/**
	 * Reads the friends stored under key into friends, replacing its entries. An absent key leaves
	 * it as it is.
	 */
	private static void readFriends(HashStore store, Vector friends, String key) throws IOException {
		String[] rows = (String[]) store.getArray(key, String[].class);
		if (rows == null) {
			return;
		}
		// The list is emptied only when a stored list exists; null rows are skipped as in read.
		friends.removeAllElements();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] != null) {
				FriendStore friend = new FriendStore();
				friend.get(parse(rows[i]));
				friends.addElement(friend.getFriend());
			}
		}
	}

	/** Writes every friend of friends under key, one FriendStore record each. */
	private static void writeFriends(HashStore store, Vector friends, String key) {
		String[] rows = new String[friends.size()];
		for (int i = 0; i < rows.length; i++) {
			HashStore row = Pools.obtain(HashStore.class);
			// Every element must be a BattleStats, or the cast throws.
			new FriendStore((BattleStats) friends.elementAt(i)).put(row);
			rows[i] = row.saveToString();
			Pools.free(row);
		}
		store.putArray(key, rows);
	}

	/** A store holding one nested record, as HashStore.saveToString wrote it (plain ASCII). */
	private static HashStore parse(String row) throws IOException {
		HashStore store = new HashStore();
		// ISO-8859-1 maps each char to one byte, so ASCII text comes back byte for byte; a char
		// above 255 would become '?'.
		store.load(row.getBytes("ISO-8859-1"));
		return store;
	}
}
