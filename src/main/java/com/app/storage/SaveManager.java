package com.app.storage;

import engine.util.rms.HashStore;
import engine.util.rms.RMSValidateException;
import engine.util.rms.Repository;

import java.io.IOException;

import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.RewardItem;

/**
 * 存档管理器.
 */
public class SaveManager implements Refreshable {
	public static final int ALL = 0;
	public static final int ENTITY_PET_CARD = 1;
	public static final int ENTITY_WEAPON_CARD = 2;
	public static final int ENTITY_SKILL_CARD = 3;
	public static final int ENTITY_MISC = 4; // 杂项
	public static final int ENTITY_WEAPON = 5;
	public static final int ENTITY_PET_COMMON = 6;
	public static final int ENTITY_PET_RARITY = 7;
	public static final int ENTITY_SKILL_INITIATIVE = 8;
	public static final int ENTITY_SKILL_PASSIVITY = 9;
	public static final int ENTITY_TRIGRAM_BAG = 10;
	public static final int ENTITY_TRIGRAM_EQUIP = 11;
	public static final int OTHER = 12; // 其它
	public static final int FRIEND = 13; // 好友
	public static final int EVENT = 14; // 事件
	public static final int VERSION = 15; // 数据版本信息
	public static final int EXPEDITION = 16; // 远征
	public static final int PLAYER_PET = 17;
	public static final int PLAYER_WEAPON = 18;
	public static final int BUILD_LV = 19; // 建筑等级存档
	public static final int MISSION = 20; // 推图进度
	public static final int PLAYER_TEAM = 21; // 阵型
	public static final int PLAYER_TEAM_VALUE = 22;
	public static final int PLAYER_SERVER = 23;
	public static final int PLAYER_SGP = 24;
	public static final int EXPEDITION_DUTY = 25; // 远征任务
	public static final int EXPEDITION_LIMIT = 26; // 远征限制
	public static final int ENTITY_WEAPON_ALCHEMY = 27; //神兵炼化扩展信息
	public static final int ONLINE_STORE = 28;
	
	/**
	 * One slot per id from 1 to 28, stored at index id - 1, so ONLINE_STORE (28) lands in the last
	 * element. ALL (0) has no slot of its own. Adding an id above 28 means growing this array.
	 */
	protected SaveSlot[] slots = new SaveSlot[28];

	public SaveManager() {
		for (int i = 0; i < slots.length; i++) {
			// Each slot's store name is the member key plus its zero-based index, so saves are
			// kept apart per member. Renumbering slots would point them at other players' or older
			// records.
			slots[i] = new SaveSlot(GameCanvas.memberKey + "_" + i, i);
		}
	}

	/**
	 * Every slot is saved as record 1, which matches the load(1) calls in loadSlotRepo.
	 */
	public void saveRepository(Repository repo, int recordId) {
		repo.save(recordId);
	}

	/*****************************************************************************************************
	 * 根据物品ID更新存档中相应的实体
	 * 
	 * @param save
	 * 
	 * @param items
	 *            : 物品ID
	 *************************************************************************************************/
	public void refreshByIds(boolean save, int[] items) {
		// A null or empty array does nothing. Each affected slot is applied at most once, however
		// many ids point to it.
		if (items != null && items.length > 0) {
			boolean updatePet = false;
			boolean updateWeapon = false;
			boolean updateSkill = false;
			boolean updateMoney = false;
			boolean updatePlayer = false;
			for (int i = 0; i < items.length; i++) {
				// Negative ids, including the -1 that refreshByItems uses for null rewards, mean
				// the player/team slot. Any other id must be a valid row in itemInfo.
				if (items[i] < 0) {
					// player/team update
					updatePlayer = true;
				} else {
					// Column 1 of the item table picks the slot. Categories outside 0 to 3 change
					// no slot.
					switch (GameCanvas.itemInfo[items[i]][1]) {
					case 0: // weapon
						updateWeapon = true;
						break;
					case 1: // skill
						updateSkill = true;
						break;
					case 2: // pet
						updatePet = true;
						break;
					case 3: // misc
						updateMoney = true;
						break;
					default:
						break;
					}
				}
			}

			// Slots are applied in a fixed order: misc, skill cards, weapon cards, pet cards, then
			// team values.
			if (updateMoney) {
				this.applySlot(save, ENTITY_MISC);
			}
			if (updateSkill) {
				this.applySlot(save, ENTITY_SKILL_CARD);
			}
			if (updateWeapon) {
				this.applySlot(save, ENTITY_WEAPON_CARD);
			}
			if (updatePet) {
				this.applySlot(save, ENTITY_PET_CARD);
			}
			if (updatePlayer) {
				this.applySlot(save, PLAYER_TEAM_VALUE);
			}
		}
	}

	/**
	 * 奖励后刷新存档.
	 * @param save
	 * @param rewards
	 */
	public void refreshByItems(boolean save, RewardItem[] rewards) {
		// rewards can be null
		if (rewards != null && rewards.length > 0) {
			// Null rewards become -1 rather than being skipped, so a reward list with a hole still
			// refreshes the player/team slot.
			int[] items = new int[rewards.length];

			for (int i = 0; i < items.length; i++) {
				if (rewards[i] != null) {
					items[i] = rewards[i].id;
				} else {
					items[i] = -1;
				}
			}

			this.refreshByIds(save, items);
		}
	}

	/*******************************************************************************************************
	 * 应用<tt>SaveSlot</tt>
	 * 
	 * @param slotId
	 *            : <tt>SaveSlot</tt>的id(从1开始)
	 *******************************************************************************************************/
	public void applySlot(boolean save, int slotId) {
		// true writes the slot out, false reads it back in.
		if (save) {
			this.saveSlot(slotId);
		} else {
			this.loadSlot(slotId);
		}
	}

	/** 按单个物品ID刷新存档 */
	public void refreshSlot(boolean save, int itemId) {
		// The value is passed on as an item id, so it is routed through itemInfo rather than
		// used as a slot number.
		this.refreshByIds(save, new int[] { itemId });
	}

	/** The saved game as one text: each slot's records (Repository.toString) under its index. */
	public String toString() {
		HashStore all = new HashStore();
		for (int i = 0; i < slots.length; i++) {
			all.putString(String.valueOf(i), slots[i].toString());
		}
		return all.saveToString();
	}

	/** Writes a saved game of toString back into the slots' stores. */
	public void fromString(String s) throws IOException {
		HashStore all = new HashStore();
		all.load(s.getBytes("ISO-8859-1"));
		for (int i = 0; i < slots.length; i++) {
			slots[i].fromString(all.getString(String.valueOf(i), ""));
		}
	}

	/** 删除所有存档 */
	public void delete() {
		for (int i = 0; i < slots.length; i++) {
			slots[i].delete();
		}
	}

	/******************************************************************************************************
	 * 保存存档
	 * 
	 * @see SaveSlot
	 * @param slotId
	 *            : 要保存的存档槽名(从1开始).
	 ******************************************************************************************************/
	public void saveSlot(int slotId) {
		saveSlotRepo(slotId);
	}

	/** 载入存档 */
	public void loadSlot(int slotId) {
		this.loadSlotRepo(slotId);
	}

	/******************************************************************************************************
	 * 载入存档
	 * 
	 * @see SaveSlot
	 * @see Repository
	 * @param slotId
	 *            : 要载入的存档槽名(从1开始)
	 ******************************************************************************************************/
	public void loadSlotRepo(int slotId) {
		try {
			// ALL loads every slot on its own, so a slot that fails validation is printed and
			// skipped and the slots after it still load.
			if (slotId == ALL) {
				for (int i = 0; i < slots.length; i++) {
					loadSlotRepo(i + 1);
				}
			} else {
				// load SaveSlot from rms
				slots[slotId - 1].load(1);
			}
		} catch (RMSValidateException e) {
			e.printStackTrace();
		}
	}

	/******************************************************************************************************
	 * 保存存档
	 * 
	 * @see SaveSlot
	 * @see Repository
	 * @param slotId
	 *            : 要保存的存档槽名(从1开始)
	 ******************************************************************************************************/
	public void saveSlotRepo(int slotId) {
		// ALL saves every slot in index order. Any other id is shifted down by one to get the
		// array index.
		if (slotId == ALL) {
			for (int i = 0; i < slots.length; i++) {
				saveRepository(slots[i], 1);
			}
		} else {
			// save SaveSlot to rms
			saveRepository(slots[slotId - 1], 1);
		}
	}
}
