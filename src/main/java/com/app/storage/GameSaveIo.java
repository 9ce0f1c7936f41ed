/*
 * Moves game state between static fields (mostly on GameCanvas, also StageController,
 * LeaderBoardHelper, CloudSave and VipCompensation) and a HashStore, with one load and one save
 * method per block of state. Each pair uses short string keys, and the same key values recur
 * across blocks with different types: "0" alone is used by the battle, mission, equipment, pet,
 * notice, profile and expedition blocks. A load method must therefore be handed the same store
 * that its matching save method wrote. Loads either assign a stored value or fall back to a
 * default, and several of them read into arrays that already exist rather than assigning new ones.
 * No method returns anything, so every result lands in shared static state, and several loads
 * declare checked I/O or reflection exceptions that pass straight to the caller.
 */
package com.app.storage;

import com.app.cache.PlayerStats;
import com.app.cache.StageController;
import com.app.core.online.CloudSave;
import com.app.core.online.VipCompensation;
import com.game.online.service.LeaderBoardHelper;

import engine.util.rms.HashStore;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import me.gall.game.ConfigLoader;
import me.gall.game.GameCanvas;
import me.gall.game.GameConstants;
import me.gall.game.StatsPacket;

/** Reads and writes each named block of game state to and from the RMS store. */
public class GameSaveIo implements GameConstants {
  /**
   * Keys for the battle block and the global flags block. The global flags block uses "0", "1",
   * "3" and "4" with other types, while the battle block uses "0" to "8", so the two blocks cannot
   * share one store.
   */
  private static final String COMMAND_SAVE_OPTION = "0";
  private static final String COMMAND_STR_DATA = "1";
  private static final String COMMAND_IS_PUSHED = "3";
  private static final String COMMAND_IS_FRIST_CHARGE = "4";

  /**
   * Mission block keys. "3" to "8" are written as literals in the mission methods.
   */
  private static final String MISSION = "0";
  private static final String MISSION_EDIT_ID = "1";
  private static final String MISSION_DAILY = "2";

  private static final String PLAYER_PET = "0";

  private static final String EVENT_VERSION = "0";
  private static final String EVENT_ID = "1";
  private static final String EVENT_TIME_START = "2";
  private static final String EVENT_TIME_END = "3";
  private static final String EVENT_INDEX = "4";
  private static final String IS_EVENT_START = "5";
  private static final String EVENT_START = "6";
  private static final String EVENT_END = "7";
  private static final String EVENT_TITTLE = "8";

  private static final String PLAYER_SERVER = "0";

  /**
   * Profile keys run past the digits into single letters, so "a" to "o" are separate keys and not
   * numbers. Values such as "3", "4" and "5" are declared here but are not read or written by
   * loadProfile or saveProfile.
   */
  private static final String OTHER_IS_NEW_GAME = "0";
  private static final String OTHER_TEACHING_FLAG = "1";
  private static final String OTHER_TIMER = "3";
  private static final String OTHER_TIMER_STATE = "2";
  private static final String OTHER_TIMER_ATTACH = "4";
  private static final String OTHER_TIMER_INIT_VALUE = "5";
  private static final String OTHER_NEED_SAVE_NUMBER = "6";
  private static final String OTHER_SAVE_BUFF_TIME = "7";
  private static final String OTHER_QUIT_PRACTISE_TIME = "8";
  private static final String OTHER_PID = "9";
  private static final String OTHER_NOTIC_VER_ID = "b";
  private static final String OTHER_SCORE = "a";
  private static final String OTHER_BOUGHT_TIME = "d";
  private static final String OTHER_IS_BEYOUND = "g";
  private static final String OTHER_TOKEN_MAX = "f";
  private static final String OTHER_LIMIT_REMAIN = "j";
  private static final String OTHER_IS_SHOW_DIALOG = "h";
  private static final String OTHER_DIALOG_TYPE = "i";
  private static final String OTHER_MULTI_VIP_ACTIVE = "k";
  private static final String OTHER_MULTI_VIP_BOSS_NUM = "l";
  private static final String OTHER_MULTI_VIP_GOLD = "m";
  private static final String OTHER_MULTI_VIP_COMPENSTATE = "n";
  private static final String OTHER_ONE_TIME = "o";

  private static final String BUILD_LV = "0";

  /**
   * Actor keys are prefixes, and the slot index is appended to them. For example, ACTOR_NAME for
   * slot 3 becomes "13". ACTOR_VALUE and ACTOR_ID share the prefix "0", and ACTOR_SVALUE and
   * ACTOR_NAME share "1", so loadActorSlots and loadActorValues produce the same keys ("00" to
   * "14") and need separate stores.
   */
  private static final String ACTOR_ID = "0";
  private static final String ACTOR_NAME = "1";
  private static final String ACTOR_EQUIPS = "2";
  private static final String ACTOR_VALUE = "0";
  private static final String ACTOR_SVALUE = "1";
  private static final String ACTOR_EXTRA_VALUE = "3";
  private static final String ACTOR_ENTITY_SKILL = "4";
  private static final String ACTOR_ENTITY_SKILL_EX = "5";

  /**
   * The normal and duty expedition boards both use these keys, so each board is kept in its own
   * store.
   */
  private static final String EXPEDITION_LAST_TRACK = "0";
  private static final String EXPEDITION_HP = "2";
  private static final String EXPEDITION_STATE = "1";
  private static final String EXPEDITION_IS_FRIST_FAIL = "4";
  private static final String EXPEDITION_AMOUNT = "5";
  private static final String EXPEDITION_SHOW_FRIST_STAGE = "3";

  private static final String EXPEDITION_LIMIT_LEVEL = "1";
  private static final String EXPEDITION_LIMIT_STAR_ALL = "2";
  private static final String EXPEDITION_LIMIT_STAR_REMAIN = "3";
  private static final String EXPEDITION_LIMIT_BUFF_HP = "4";
  private static final String EXPEDITION_LIMIT_BUFF_POW = "5";
  private static final String EXPEDITION_LIMIT_BUFF_DEX = "6";
  private static final String EXPEDITION_LIMIT_BUFF_SPD = "7";

  /**
   * Public keys for the ranking block. "9" holds the current score table, while "0", "1" and "5"
   * are only read as a fallback when that table is absent or empty.
   */
  public static final String KEY_CHARGE_RANKING_SCORE = "0";
  public static final String KEY_COST_RANKING_SCORE = "1";
  public static final String KEY_IS_DOWNLOADED_SAVE = "2";
  public static final String KEY_IS_GET_CHECKIN_ITEM = "3";
  public static final String KEY_IS_GET_CHECKIN_REWARD = "4";
  public static final String KEY_BATTLE_RANKING_SCORE = "5";
  public static final String KEY_RANKLIST_NIAN_SCORE = "6";
  public static final String KEY_RANKLIST_LIMIT_SCORE = "7";
  public static final String KEY_RANKLIST_BOSS_SCORE = "8";
  public static final String KEY_RANKLIST = "9";

  private static final String VERSION = "0";
  private static final String Online_Shop_BUFF_TIME = "0";
  private static final String Online_Shop_Refresh_Count = "1";
  private static final String Online_Shop_Refresh_Good = "2";
  private static final String Online_Shop_Refresh_NAME = "3";
  private static final String Online_Shop_Refresh_DES = "4";
  private static final String Online_Shop_Refresh_UNIT = "5";
  private static final String Online_Shop_Refresh_PRICE = "6";
  private static final String Online_Shop_Refresh_ID = "7";
  private static final String Online_Shop_Vip_Refresh_Count = "8";

  /**
   * Class-typed reads assign whatever the store returns straight to the field. Only the scalar
   * reads carry explicit defaults: 0 for selectedItem and price, and false for resultPending.
   */
  public static void loadBattleData(HashStore store) {
    GameCanvas.selectedItem = store.getInt(COMMAND_SAVE_OPTION, 0);
    GameCanvas.selectedSlots = (int[]) store.getArray(COMMAND_STR_DATA, int[].class);
    GameCanvas.upgradeMatrix = (int[][]) store.getArray("2", int[][].class);
    GameCanvas.mergeMatrix = (int[][]) store.getArray("3", int[][].class);
    GameCanvas.price = store.getInt("4", 0);
    GameCanvas.resultPending = store.getBoolean("5", false);
    GameCanvas.resultCodes = (String[]) store.getArray("6", String[].class);
    GameCanvas.resultNames = (String[]) store.getArray("7", String[].class);
    GameCanvas.levelRewards = (String[]) store.getArray("8", String[].class);
  }

  /**
   * Writes the same nine keys that loadBattleData reads, with the same types per key, so the two
   * methods stay a matched pair.
   */
  public static void saveDeckData(HashStore store) {
    store.putInt(COMMAND_SAVE_OPTION, GameCanvas.selectedItem);
    store.putArray(COMMAND_STR_DATA, GameCanvas.selectedSlots);
    store.putArray("2", GameCanvas.upgradeMatrix);
    store.putArray("3", GameCanvas.mergeMatrix);
    store.putInt("4", GameCanvas.price);
    store.putBoolean("5", GameCanvas.resultPending);
    store.putArray("6", GameCanvas.resultCodes);
    store.putArray("7", GameCanvas.resultNames);
    store.putArray("8", GameCanvas.levelRewards);
  }

  public static void loadMissionData(HashStore store) throws IOException, IllegalAccessException, InstantiationException {
    // The two-argument form is given the existing missionProgress array and its return value is
    // not kept, so the load lands in that same array object.
    store.getArray(MISSION, GameCanvas.missionProgress);
    // When the key is absent the edit id defaults to 1, not 0.
    GameCanvas.missionEditId = store.getInt(MISSION_EDIT_ID, 1);
    // The daily mission list is read through SaveSlot into missionList, and the write side writes
    // missionList under the same key.
    SaveSlot.read(store, GameCanvas.missionList, MISSION_DAILY);
    // Keys "3" to "7" may be missing, because saveMissionData skips any of these arrays that is
    // null.
    GameCanvas.itemNames1 = (String[]) store.getArray("3", String[].class);
    GameCanvas.itemNames2 = (String[]) store.getArray("4", String[].class);
    GameCanvas.itemCodes = (String[]) store.getArray("5", String[].class);
    GameCanvas.itemAmounts = (int[]) store.getArray("6", int[].class);
    GameCanvas.rareUnitIds = (int[]) store.getArray("7", int[].class);
    GameCanvas.baseLevel = store.getInt("8", 0);
  }

  public static void saveMissionData(HashStore store) {
    store.putArray(MISSION, GameCanvas.missionProgress);
    store.putInt(MISSION_EDIT_ID, GameCanvas.missionEditId);
    SaveSlot.write(store, GameCanvas.missionList, MISSION_DAILY);
    // Each null array is skipped rather than written. The int at "8" is always written.
    if (GameCanvas.itemNames1 != null) {
      store.putArray("3", GameCanvas.itemNames1);
    }
    if (GameCanvas.itemNames2 != null) {
      store.putArray("4", GameCanvas.itemNames2);
    }
    if (GameCanvas.itemCodes != null) {
      store.putArray("5", GameCanvas.itemCodes);
    }
    if (GameCanvas.itemAmounts != null) {
      store.putArray("6", GameCanvas.itemAmounts);
    }
    if (GameCanvas.rareUnitIds != null) {
      store.putArray("7", GameCanvas.rareUnitIds);
    }
    store.putInt("8", GameCanvas.baseLevel);
  }

  /**
   * Each of the five slots is loaded under its own keys, made by appending the slot index to a
   * prefix. The loop expects GameCanvas.players to hold at least five non-null entries.
   */
  public static void loadActorSlots(HashStore store) throws IOException, IllegalAccessException, InstantiationException {
    for (int i = 0; i < 5; i++) {
      // The current id and name act as the defaults, so a slot with no stored string keeps its
      // in-memory value.
      GameCanvas.players[i].actorId = store.getString(ACTOR_ID + String.valueOf(i), GameCanvas.players[i].actorId);
      GameCanvas.players[i].actorName = store.getString(ACTOR_NAME + String.valueOf(i), GameCanvas.players[i].actorName);
      store.getArray(ACTOR_EQUIPS + String.valueOf(i), GameCanvas.players[i].equips);
      store.getArray(ACTOR_EXTRA_VALUE + String.valueOf(i), GameCanvas.players[i].statsBase);
      // Each skill list is stored through SaveSlot under its own per-slot key, read into and
      // written from the same list head.
      SaveSlot.read(store, GameCanvas.players[i].effects, ACTOR_ENTITY_SKILL + String.valueOf(i));
      SaveSlot.read(store, GameCanvas.players[i].hitEffects, ACTOR_ENTITY_SKILL_EX + String.valueOf(i));
    }
  }

  /**
   * This loop mirrors loadActorSlots key for key. For example, slot 0 equips go to "20" and slot 4
   * extra values go to "34".
   */
  public static void saveActorSlots(HashStore store) {
    for (int i = 0; i < 5; i++) {
      store.putString(ACTOR_ID + String.valueOf(i), GameCanvas.players[i].actorId);
      store.putString(ACTOR_NAME + String.valueOf(i), GameCanvas.players[i].actorName);
      store.putArray(ACTOR_EQUIPS + String.valueOf(i), GameCanvas.players[i].equips);
      store.putArray(ACTOR_EXTRA_VALUE + String.valueOf(i), GameCanvas.players[i].statsBase);
      SaveSlot.write(store, GameCanvas.players[i].effects, ACTOR_ENTITY_SKILL + String.valueOf(i));
      SaveSlot.write(store, GameCanvas.players[i].hitEffects, ACTOR_ENTITY_SKILL_EX + String.valueOf(i));
    }
  }

  public static void loadActorValues(HashStore store) throws IllegalAccessException, InstantiationException {
    for (int i = 0; i < 5; i++) {
      // Both arrays are read into the existing per-slot arrays instead of being replaced.
      store.getArray(ACTOR_VALUE + String.valueOf(i), GameCanvas.players[i].stats);
      store.getArray(ACTOR_SVALUE + String.valueOf(i), GameCanvas.players[i].labels);
    }
    // keep value 92 of the first actor within 1..8
    if (GameCanvas.players[0].stats[92] <= 0) {
      GameCanvas.players[0].stats[92] = 1;
    }
    // This runs after the lower bound is applied. For example, a stored 12 becomes 8, a stored 0
    // was already raised to 1 above, and 5 passes through unchanged.
    if (GameCanvas.players[0].stats[92] > 8) {
      GameCanvas.players[0].stats[92] = 8;
    }
  }

  public static void saveActorValues(HashStore store) {
    for (int i = 0; i < 5; i++) {
      store.putArray(ACTOR_VALUE + String.valueOf(i), GameCanvas.players[i].stats);
      store.putArray(ACTOR_SVALUE + String.valueOf(i), GameCanvas.players[i].labels);
    }
  }

  public static void loadEquipmentData(HashStore store) throws IllegalAccessException, InstantiationException {
    // The table is created first when missing, so the read at PLAYER_PET has an array to read
    // into.
    if (GameCanvas.players[0].textRes == null)
    {
      GameCanvas.initEquipmentTable();
    }
    store.getArray(PLAYER_PET, GameCanvas.players[0].textRes);
    // If the first cell is still null after the read, the table is dropped back to null. A load
    // with nothing stored therefore leaves textRes null.
    if (GameCanvas.players[0].textRes[0][0][0] == null)
    {
      GameCanvas.players[0].textRes = null;
    }
    store.getArray("1", GameCanvas.bonusIds);
    store.getArray("2", GameCanvas.cardRows);
  }

  public static void saveEquipmentData(HashStore store) {
    // The table is rebuilt here when it is null, so a full table is always written, even after a
    // load that cleared it.
    if (GameCanvas.players[0].textRes == null) {
      GameCanvas.initEquipmentTable();
    }
    store.putArray(PLAYER_PET, GameCanvas.players[0].textRes);
    store.putArray("1", GameCanvas.bonusIds);
    store.putArray("2", GameCanvas.cardRows);
  }

  public static void loadExtraValues(HashStore store) {
    // When nothing is stored, resIds becomes three zeros, so later code can index 0 to 2 without a
    // null check.
    GameCanvas.players[0].resIds = (int[]) store.getArray(BUILD_LV, int[].class);
    if (GameCanvas.players[0].resIds == null)	{
      GameCanvas.players[0].resIds = new int[3];
      for (int i = 0; i < GameCanvas.players[0].resIds.length; i++){
        GameCanvas.players[0].resIds[i] = 0;
      }

    }
  }

  public static void saveExtraValues(HashStore store) {
    store.putArray(BUILD_LV, GameCanvas.players[0].resIds);
  }

  public static void loadPetSlot(HashStore store) {
    // The pet data is passed to setTexts as read, including null when the key is absent.
    GameCanvas.players[0].setTexts((int[][]) store.getArray(PLAYER_PET, int[][].class));
  }

  /**
   * Writes whatever getTexts returns under PLAYER_PET. loadPetSlot reads it back as an int[][].
   */
  public static void savePetSlot(HashStore store) {
    store.putArray(PLAYER_PET, GameCanvas.players[0].getTexts());
  }

  /**
   * Each array is read into the existing array that the board's getter returns. The changed flag
   * defaults to false when absent.
   */
  public static void loadExpedition(HashStore store) throws IllegalAccessException, InstantiationException {
    store.getArray(EXPEDITION_LAST_TRACK, GameCanvas.normalBoard.getLevelTotals());
    store.getArray(EXPEDITION_STATE, GameCanvas.normalBoard.getStatLevels());
    store.getArray(EXPEDITION_HP, GameCanvas.normalBoard.getStatBonuses());
    GameCanvas.normalBoard.setChanged(store.getBoolean(EXPEDITION_IS_FRIST_FAIL, false));
    store.getArray(EXPEDITION_AMOUNT, GameCanvas.normalBoard.getStatCaps());
  }

  /**
   * The keys are not in order: EXPEDITION_STATE is "1" and EXPEDITION_HP is "2". The load side
   * uses the same constants, so the pairing holds.
   */
  public static void saveExpedition(HashStore store) {
    store.putArray(EXPEDITION_LAST_TRACK, GameCanvas.normalBoard.getLevelTotals());
    store.putArray(EXPEDITION_STATE, GameCanvas.normalBoard.getStatLevels());
    store.putArray(EXPEDITION_HP, GameCanvas.normalBoard.getStatBonuses());
    store.putBoolean(EXPEDITION_IS_FRIST_FAIL, GameCanvas.normalBoard.isChanged());
    store.putArray(EXPEDITION_AMOUNT, GameCanvas.normalBoard.getStatCaps());
  }

  /**
   * Same layout as loadExpedition, applied to dutyBoard. Its data must come from a different store
   * than the normal board's, because the keys are identical.
   */
  public static void loadExpeditionDuty(HashStore store) throws IllegalAccessException, InstantiationException {
    store.getArray(EXPEDITION_LAST_TRACK, GameCanvas.dutyBoard.getLevelTotals());
    store.getArray(EXPEDITION_STATE, GameCanvas.dutyBoard.getStatLevels());
    store.getArray(EXPEDITION_HP, GameCanvas.dutyBoard.getStatBonuses());
    GameCanvas.dutyBoard.setChanged(store.getBoolean(EXPEDITION_IS_FRIST_FAIL, false));
    store.getArray(EXPEDITION_AMOUNT, GameCanvas.dutyBoard.getStatCaps());
  }

  public static void saveExpeditionDuty(HashStore store) {
    store.putArray(EXPEDITION_LAST_TRACK, GameCanvas.dutyBoard.getLevelTotals());
    store.putArray(EXPEDITION_STATE, GameCanvas.dutyBoard.getStatLevels());
    store.putArray(EXPEDITION_HP, GameCanvas.dutyBoard.getStatBonuses());
    store.putBoolean(EXPEDITION_IS_FRIST_FAIL, GameCanvas.dutyBoard.isChanged());
    store.putArray(EXPEDITION_AMOUNT, GameCanvas.dutyBoard.getStatCaps());
  }

  /**
   * A missing notice loads as null.
   */
  public static void loadNotice(HashStore store) {
    GameCanvas.noticeText = store.getString(PLAYER_PET, null);
  }

  public static void saveNotice(HashStore store) {
    // Changes the field itself before writing, so a null notice is stored as "" and loads back as
    // "" rather than null.
    if (GameCanvas.noticeText == null)
    {
      GameCanvas.noticeText = "";
    }
    store.putString(PLAYER_PET, GameCanvas.noticeText);
  }

  public static void loadProfile(HashStore store) throws IllegalAccessException, InstantiationException {
    // The default is true, so a store with no entry is treated as a new game.
    GameCanvas.isNewGame = store.getBoolean(OTHER_IS_NEW_GAME, true);
    // teachingFlags uses key "1" (OTHER_TEACHING_FLAG). saveProfile writes it
    // with the same constant, so the two sides must change together.
    store.getArray(OTHER_TEACHING_FLAG, GameCanvas.teachingFlags);
    // Counters and timers are read into their existing arrays. The timers must be loaded before
    // the VIP fallback below, which reads timers[7][0].
    store.getArray(OTHER_NEED_SAVE_NUMBER, GameCanvas.counters);
    store.getArray(OTHER_SAVE_BUFF_TIME, GameCanvas.timers);
    // The quit time is read as a long with default 0, and pid is null when absent.
    GameCanvas.quitPractiseTime = store.getLong(OTHER_QUIT_PRACTISE_TIME, 0);
    GameCanvas.pid = store.getString(OTHER_PID, null);
    GameCanvas.score = store.getInt(OTHER_SCORE, 0);
    GameCanvas.noticeVersionId = store.getInt(OTHER_NOTIC_VER_ID, 0);
    store.getArray(OTHER_BOUGHT_TIME, GameCanvas.cooldowns);
    GameCanvas.tokenMax = store.getString(OTHER_TOKEN_MAX, null);
    // A missing or empty token value is replaced with savedNumber(9999), so tokenMax is never left
    // null or "" after a load.
    if (GameCanvas.tokenMax == null || GameCanvas.tokenMax.equals(""))
    {
      GameCanvas.tokenMax = GameCanvas.savedNumber(9999);
    }
    // The current in-memory value is the default, so an absent key leaves isBeyond unchanged.
    GameCanvas.isBeyond = store.getBoolean(OTHER_IS_BEYOUND, GameCanvas.isBeyond);
    StageController.setTriesLeft(store.getInt(OTHER_LIMIT_REMAIN, 0));
    // saveProfile writes this key from savedNumber(findFirstFlag()). The load parses it back with
    // parseCount and passes the result to unlock.
    GameCanvas.unlock(GameCanvas.parseCount(store.getString(OTHER_MULTI_VIP_ACTIVE, null)));
    // If no flag is set after that, the code falls back to timers[7][0]. Any positive value passes
    // 1 to unlock, otherwise 0.
    if (!GameCanvas.anyFlagSet())
    {
      GameCanvas.unlock(GameCanvas.timers[7][0] > 0 ? 1 : 0);
    }
    // Reads the same key up to three times, and maps null or "" to "0". A stored "5" is kept as
    // "5", while an empty string becomes "0".
    GameCanvas.multiVipBossNum = (store.getString(OTHER_MULTI_VIP_BOSS_NUM, null) == null || store.getString(OTHER_MULTI_VIP_BOSS_NUM, null).equals("")) ? "0" : store.getString(OTHER_MULTI_VIP_BOSS_NUM, null);
    GameCanvas.multiVipGold = (store.getString(OTHER_MULTI_VIP_GOLD, null) == null || store.getString(OTHER_MULTI_VIP_GOLD, null).equals("")) ? "0" : store.getString(OTHER_MULTI_VIP_GOLD, null);
    // The default is the current value, so compensated keeps its in-memory state when the key is
    // absent.
    VipCompensation.compensated = store.getBoolean(OTHER_MULTI_VIP_COMPENSTATE, VipCompensation.compensated);
    store.getArray(OTHER_ONE_TIME, GameCanvas.oneTimeFlags);
  }

  public static void saveProfile(HashStore store) {
    store.putBoolean(OTHER_IS_NEW_GAME, GameCanvas.isNewGame);
    store.putArray(OTHER_TEACHING_FLAG, GameCanvas.teachingFlags);
    store.putArray(OTHER_NEED_SAVE_NUMBER, GameCanvas.counters);
    store.putArray(OTHER_SAVE_BUFF_TIME, GameCanvas.timers);
    store.putLong(OTHER_QUIT_PRACTISE_TIME, GameCanvas.quitPractiseTime);
    store.putString(OTHER_PID, GameCanvas.pid);
    store.putInt(OTHER_SCORE, GameCanvas.score);
    store.putInt(OTHER_NOTIC_VER_ID, GameCanvas.noticeVersionId);
    store.putArray(OTHER_BOUGHT_TIME, GameCanvas.cooldowns);
    store.putString(OTHER_TOKEN_MAX, GameCanvas.tokenMax);
    store.putBoolean(OTHER_IS_BEYOUND, GameCanvas.isBeyond);
    store.putInt(OTHER_LIMIT_REMAIN, StageController.getTriesLeft());
    // Stored as a string built by savedNumber, matching the parseCount read in loadProfile.
    store.putString(OTHER_MULTI_VIP_ACTIVE, GameCanvas.savedNumber(GameCanvas.findFirstFlag()));
    store.putString(OTHER_MULTI_VIP_BOSS_NUM, GameCanvas.multiVipBossNum);
    store.putString(OTHER_MULTI_VIP_GOLD, GameCanvas.multiVipGold);
    store.putBoolean(OTHER_MULTI_VIP_COMPENSTATE, VipCompensation.compensated);
    store.putArray(OTHER_ONE_TIME, GameCanvas.oneTimeFlags);
  }

  public static void loadGlobalFlags(HashStore store) throws IllegalAccessException, InstantiationException {
    store.getArray(COMMAND_SAVE_OPTION, GameCanvas.soundFlags);
    store.getArray(COMMAND_STR_DATA, GameCanvas.formFields);
    // Both defaults are the current field values, so missing keys leave isPushed and chargeResult
    // as they were.
    GameCanvas.isPushed = store.getBoolean(COMMAND_IS_PUSHED, GameCanvas.isPushed);
    GameCanvas.chargeResult = store.getByte(COMMAND_IS_FRIST_CHARGE, GameCanvas.chargeResult);
  }

  public static void saveGlobalFlags(HashStore store) {
    store.putArray(COMMAND_SAVE_OPTION, GameCanvas.soundFlags);
    store.putArray(COMMAND_STR_DATA, GameCanvas.formFields);
    store.putBoolean(COMMAND_IS_PUSHED, GameCanvas.isPushed);
    store.putByte(COMMAND_IS_FRIST_CHARGE, GameCanvas.chargeResult);
  }

  public static void loadItemMap(HashStore store) {
    // Each row is expected to be {board, score}. A row is cached only when it is non-null, has at
    // least two entries, and its score parses above 0. For example, {"x","150"} caches 150, while
    // {"x","0"} is skipped.
    String[][] scores = (String[][]) store.getArray(KEY_RANKLIST, String[][].class);
    if (scores != null && scores.length > 0) {
      for (int i = 0; i < scores.length; i++) {
        if (scores[i] != null && scores[i].length >= 2 && GameCanvas.parseCount(scores[i][1]) > 0) {
          LeaderBoardHelper.cacheMaxScore(scores[i][0], GameCanvas.parseCount(scores[i][1]));
        }
      }
    } else {
      // older saves kept the three ranking scores under separate keys
      int chargeScore = GameCanvas.parseIntOrZero(store.getString(KEY_CHARGE_RANKING_SCORE, "0"));
      int costScore = GameCanvas.parseIntOrZero(store.getString(KEY_COST_RANKING_SCORE, "0"));
      int battleScore = GameCanvas.parseIntOrZero(store.getString(KEY_BATTLE_RANKING_SCORE, "0"));
      if (chargeScore > 0) {
        LeaderBoardHelper.cacheMaxScore(legacyRankBoards[0], chargeScore);
      }
      if (costScore > 0) {
        LeaderBoardHelper.cacheMaxScore(legacyRankBoards[1], costScore);
      }
      if (battleScore > 0) {
        LeaderBoardHelper.cacheMaxScore(legacyRankBoards[2], battleScore);
      }
    }
    // The downloaded flag is read on both paths, defaulting to false.
    CloudSave.downloaded = store.getBoolean(KEY_IS_DOWNLOADED_SAVE, false);
  }

  public static void saveItemMap(HashStore store) {
    // When pendingScores is null or empty, key "9" is not written at all.
    if (LeaderBoardHelper.pendingScores != null && LeaderBoardHelper.pendingScores.size() > 0) {
      // The table is sized from size() before iterating, and i counts rows. The map must not
      // change during the loop, or the row count and the entries can disagree.
      String[][] scores = new String[LeaderBoardHelper.pendingScores.size()][2];
      int i = 0;
      for (Iterator iterator = LeaderBoardHelper.pendingScores.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry entry = (Map.Entry) iterator.next();
        Object key = entry.getKey();
        Object value = entry.getValue();
        // Keys and values are stored through toString. loadItemMap turns the value back into a
        // number with parseCount.
        scores[i][0] = key.toString();
        scores[i][1] = value.toString();
        i++;
      }
      store.putArray(KEY_RANKLIST, scores);
    }
    // The downloaded flag is written even when no scores are.
    store.putBoolean(KEY_IS_DOWNLOADED_SAVE, CloudSave.downloaded);
  }

  public static void loadPlayerStats(HashStore store) {
    // Reuses the current player stats object, or creates one when none exists. setPlayer is called
    // at the end in both cases, so a fresh object gets installed.
    PlayerStats stats = StageController.getPlayer();
    if (stats == null) {
      stats = new PlayerStats();
    }
    // Level defaults to 1, and every other field defaults to 0.
    stats.setLevel(store.getInt(EXPEDITION_LIMIT_LEVEL, 1));
    stats.setStarTotal(store.getInt(EXPEDITION_LIMIT_STAR_ALL, 0));
    stats.setStarsLeft(store.getInt(EXPEDITION_LIMIT_STAR_REMAIN, 0));
    stats.setHpBonus(store.getInt(EXPEDITION_LIMIT_BUFF_HP, 0));
    stats.setPowBonus(store.getInt(EXPEDITION_LIMIT_BUFF_POW, 0));
    stats.setDexBonus(store.getInt(EXPEDITION_LIMIT_BUFF_DEX, 0));
    stats.setSpdBonus(store.getInt(EXPEDITION_LIMIT_BUFF_SPD, 0));
    StageController.setPlayer(stats);
  }

  public static void savePlayerStats(HashStore store) {
    PlayerStats stats = StageController.getPlayer();
    // Nothing is written when no player exists. A later load then yields level 1 and zeros.
    if (stats != null) {
      store.putInt(EXPEDITION_LIMIT_LEVEL, stats.getLevel());
      store.putInt(EXPEDITION_LIMIT_STAR_ALL, stats.getStarTotal());
      store.putInt(EXPEDITION_LIMIT_STAR_REMAIN, stats.getStarsLeft());
      store.putInt(EXPEDITION_LIMIT_BUFF_HP, stats.getHpBonus());
      store.putInt(EXPEDITION_LIMIT_BUFF_POW, stats.getPowBonus());
      store.putInt(EXPEDITION_LIMIT_BUFF_DEX, stats.getDexBonus());
      store.putInt(EXPEDITION_LIMIT_BUFF_SPD, stats.getSpdBonus());
    }
  }

  public static void savePendingCode(HashStore store) {
    // The whole built packet is stored as a single string under key "0".
    store.putString(PLAYER_SERVER, StatsPacket.buildAll(StatsPacket.jsonOpen));
  }

  public static void loadPendingCode(HashStore store) {
    // Reads the same key that savePendingCode writes its built packet to.
    String code = store.getString(PLAYER_SERVER, "");
    // Only a code that is non-blank after trimming is parsed. A missing key gives "", and a
    // whitespace-only value is also skipped, so the three follow-up calls run only after
    // parseConfig has been given real content.
    if (code != null) {
      code = code.trim();
      if (!code.equals("")) {
        ConfigLoader.parseConfig(code, 0);
        // These three calls run after parseConfig, in this order.
        GameCanvas.countAndAllocate();
        GameCanvas.flushPieces();
        GameCanvas.clearTables();
      }
    }
  }
}
