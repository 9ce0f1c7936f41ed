/*
 * Holds friend entries and the network handlers that keep them up to date. The static registry is
 * the shared friend list, kept ordered by descending level with no repeated key through register
 * and insertSorted; other lists live in GameCanvas arrays. Each handler checks that its numbered
 * server request was sent, spins until that request completes or the active loader's timer runs
 * out, applies the reply to the registry or those arrays, shows a notice in the shared dialog,
 * saves the friend slot and stops the loader if it is still active. collectSkillStats and
 * mergeIncoming turn parsed reply buffers into entries and clear those buffers once used.
 */
package me.gall.game;

import com.app.storage.SaveManager;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

public class BattleStats
  implements Runnable, GameConstants
{
  /**
   * Shared friend list read by every static method; compactRegistry swaps in a new Vector, so a
   * reference held across that call goes stale.
   */
  public static Vector registry;
  public String title;
  public String key;
  public int level;
  public int profession;
  public boolean vip;
  /**
   * firstDay, claimed and sent are local flags that survive a list refresh, because
   * handleFriendList copies them from the old entry with the same key.
   */
  public boolean firstDay;
  public boolean claimed;
  public boolean sent;
  public String label1;
  public String label2;
  byte tier;
  /**
   * Marks the entry for the accept and remove handlers, which act only on selected entries.
   */
  boolean selected;

  static
  {
    registry = new Vector();
  }

  public BattleStats()
  {
    // Empty key and title with level and profession -1; handleSearch uses such an instance only as
    // its background runnable.
    this("", "", -1, -1, false);
  }

  public BattleStats(String key, String title, int level, int profession, boolean vip)
  {
    this.label1 = "0";
    this.label2 = "0";

    this.key = key;
    this.title = title;
    this.level = level;
    this.profession = profession;
    this.vip = vip;
    this.firstDay = true;
    this.claimed = false;
    this.sent = false;
    this.selected = false;
    // The tier depends on the local player's level at this moment, so refreshAllTiers must run
    // after that level changes.
    updateTier();
  }

  static int countSelected(BattleStats[] entries)
  {
    int count = 0;
    // A null array counts as zero selected; the Vector overload has no such check.
    if (entries != null)
      for (int j = 0; j < entries.length; j++)
        if (entries[j].selected)
          count++;
    return count;
  }

  static int countSelected(Vector entries)
  {
    int count = 0;
    for (int j = 0; j < entries.size(); j++)
      if (((BattleStats)entries.elementAt(j)).selected)
        count++;
    return count;
  }

  // Drops entries whose key repeats an earlier entry or is already in the registry.
  private static BattleStats[] dedupe(BattleStats[] entries)
  {
    Vector kept = new Vector();
    for (int i = 0; i < entries.length; i++)
    {
      // Each entry is added first and removed again if an earlier slot or a registry entry has the
      // same key, so the first occurrence wins. Example: keys a, b, a with b already registered
      // leave only the first a.
      kept.addElement(entries[i]);
      for (int j = 0; j < i; j++)
        if (entries[i].key.equals(entries[j].key))
        {
          kept.removeElement(entries[i]);
          break;
        }
      for (int j = 0; j < registry.size(); j++)
        if (entries[i].key.equals(((BattleStats)registry.elementAt(j)).key))
        {
          kept.removeElement(entries[i]);
          break;
        }
    }
    // Returns null rather than an empty array when nothing is left, so callers can end up with a
    // null list.
    BattleStats[] result = null;
    if (kept.size() > 0)
    {
      result = new BattleStats[kept.size()];
      for (int j = 0; j < result.length; j++)
        result[j] = ((BattleStats)kept.elementAt(j));
    }
    return result;
  }

  static BattleStats[] findByTitle(String text)
  {
    Enumeration e = registry.elements();
    Vector matches = new Vector();
    while (e.hasMoreElements())
    {
      BattleStats entry = (BattleStats)e.nextElement();
      // Case-sensitive substring match; an empty text matches every entry because indexOf of the
      // empty string is 0.
      if (entry.title.indexOf(text) >= 0)
        matches.addElement(entry);
    }
    BattleStats[] result;
    if (matches.isEmpty())
    {
      result = null;
    }
    else
    {
      result = new BattleStats[matches.size()];
      for (int i = 0; i < result.length; i++)
        result[i] = ((BattleStats)matches.elementAt(i));
    }
    return result;
  }

  static BattleStats findByKey(String key)
  {
    Enumeration e = registry.elements();
    BattleStats entry;
    while (e.hasMoreElements())
    {
      entry = (BattleStats)e.nextElement();
      // Returns the first entry in registry order; keys stay unique there when entries arrive
      // through register.
      if (entry.key.equals(key))
        return entry;
    }
    return null;
  }

  static void handleFriendList()
  {
    BattleStats[] friends = null;
    // Request 9 carries incoming changes, and request 18, which fetches the full list, is only
    // tried after request 9 completed.
    if (GameCanvas.isRequestSent(9))
    {
      GameCanvas.activeLoader.resetTimer();
      // Busy-waits without sleeping, ending either on completion or when the loader's timer
      // expires.
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[9].isCompleted())
          continue;
        mergeIncoming();
        break;
      }

      // Checked again after the loop because a timeout leaves the loop the same way success does.
      if (!GameCanvas.serverRequests[9].isCompleted())
      {
        GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
      else if (GameCanvas.isRequestSent(18))
      {
        GameCanvas.activeLoader.resetTimer();
        while (!GameCanvas.activeLoader.isTimedOut())
          if (GameCanvas.serverRequests[18].isCompleted())
          {
            friends = collectSkillStats();
            // With battleFlag cleared the reply is not applied and notice 7195 shows instead.
            if (!GameCanvas.battleFlag)
            {
              GameLoader.context.setText(Widget.MSG_NOTICE, 7195);
              GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            }
            else if (friends == null)
            {
              // An empty reply clears the friend list entirely.
              registry.removeAllElements();
            }
            else
            {
              int i;
              // Carry the local state flags over to the refreshed entries.
              for (i = 0; i < friends.length; i++)
                for (int j = 0; j < registry.size(); j++)
                {
                  BattleStats old = (BattleStats)registry.elementAt(j);
                  if (!friends[i].key.equals(old.key))
                    continue;
                  friends[i].firstDay = old.firstDay;
                  friends[i].claimed = old.claimed;
                  friends[i].sent = old.sent;
                  break;
                }

              // Clearing before re-registering sorts the new entries by level from scratch, and
              // insertSorted drops any key repeated in the reply.
              registry.removeAllElements();
              for (i = 0; i < friends.length; i++)
                friends[i].register();
            }

            GameCanvas.saveManager.applySlot(true, SaveManager.FRIEND);
            break;
          }

        if (!GameCanvas.serverRequests[18].isCompleted())
        {
          GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
          GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        }
      }
    }
    else
    {
      GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }

    // The loader may already be stopped or absent, so it is only stopped while still active.
    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  static BattleStats[] collectSkillStats()
  {
    int count = 0;
    // Counts leading non-null names, at most 20; the first null name ends the list even if later
    // rows hold data.
    for (int j = 0; (j < 20) && (GameCanvas.playerRecordNames[j] != null); j++)
      count++;
    BattleStats[] rows = null;
    if (count != 0)
    {
      rows = new BattleStats[count];
      // Fields used: column 4 as level, column 3 as profession, column 12 equal to 1 as the VIP
      // state.
      for (int k = 0; k < count; k++)
        rows[k] = new BattleStats(GameCanvas.playerRecordIds[k], GameCanvas.playerRecordNames[k], GameCanvas.playerRecords[k][4], GameCanvas.playerRecords[k][3], GameCanvas.playerRecords[k][12] == 1);
      // After use the buffers become fresh 20-row arrays with rows as wide as keyCodesA, so the
      // next reply sees no old rows; with zero rows they are left as they are.
      int[] dimensions = { 20, GameConstants.keyCodesA.length };
      GameCanvas.playerRecords = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      GameCanvas.playerRecordIds = new String[20];
      GameCanvas.playerRecordNames = new String[20];
    }
    return rows;
  }

  static void mergeIncoming()
  {
    // Pieces of type 4003 name entries to drop: the first comma-separated field of each is a key
    // removed from the registry, and unknown keys are ignored.
    if ((GameCanvas.pieces4003 != null) && (GameCanvas.pieces4003.length > 0))
    {
      for (int i = 0; i < GameCanvas.pieces4003.length; i++)
      {
        String[] fields = TextLayout.splitByChar(GameCanvas.pieces4003[i].text, ',');
        Object entry = findByKey(fields[0]);
        if (entry != null)
          registry.removeElement(entry);
      }
      // Each buffer is cleared after use so a later call does not apply it twice.
      GameCanvas.pieces4003 = null;
      GameCanvas.saveManager.applySlot(true, SaveManager.FRIEND);
    }
    // Pieces of type 4001 are appended after any existing friend requests, then dedupe drops
    // repeats and registered keys, which can leave friendRequests null.
    if ((GameCanvas.pieces4001 != null) && (GameCanvas.pieces4001.length > 0))
    {
      String[] fields;
      BattleStats[] oldItems;
      if (GameCanvas.friendRequests == null)
      {
        GameCanvas.friendRequests = new BattleStats[GameCanvas.pieces4001.length];
        for (int j = 0; j < GameCanvas.friendRequests.length; j++)
        {
          fields = TextLayout.splitByChar(GameCanvas.pieces4001[j].text, ',');
          // Each payload is key, title, level, profession, VIP flag ("1" is true). Fewer than five
          // fields or a non-numeric level or profession throws.
          GameCanvas.friendRequests[j] = new BattleStats(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), fields[4].equals("1"));
        }
      }
      else
      {
        oldItems = GameCanvas.friendRequests;
        int oldCount = oldItems.length;
        int newCount = GameCanvas.pieces4001.length;
        BattleStats[] newItems = new BattleStats[newCount];
        for (int l = 0; l < newCount; l++)
        {
          fields = TextLayout.splitByChar(GameCanvas.pieces4001[l].text, ',');
          newItems[l] = new BattleStats(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), fields[4].equals("1"));
        }
        GameCanvas.friendRequests = new BattleStats[oldCount + newCount];
        for (int l = 0; l < oldCount + newCount; l++)
          GameCanvas.friendRequests[l] = ((l < oldCount) ? oldItems[l] : newItems[(l - oldCount)]);
      }
      GameCanvas.friendRequests = dedupe(GameCanvas.friendRequests);
      GameCanvas.pieces4001 = null;
      GameCanvas.saveManager.applySlot(true, SaveManager.FRIEND);
    }
    // Pieces of type 4002 go through the same append and dedupe steps into friendNews.
    if ((GameCanvas.pieces4002 != null) && (GameCanvas.pieces4002.length > 0))
    {
      String[] fields;
      BattleStats[] oldItems;
      if (GameCanvas.friendNews == null)
      {
        GameCanvas.friendNews = new BattleStats[GameCanvas.pieces4002.length];
        for (int j = 0; j < GameCanvas.friendNews.length; j++)
        {
          fields = TextLayout.splitByChar(GameCanvas.pieces4002[j].text, ',');
          GameCanvas.friendNews[j] = new BattleStats(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), fields[4].equals("1"));
        }
      }
      else
      {
        oldItems = GameCanvas.friendNews;
        int oldCount = oldItems.length;
        int newCount = GameCanvas.pieces4002.length;
        BattleStats[] newItems = new BattleStats[newCount];
        for (int l = 0; l < newCount; l++)
        {
          fields = TextLayout.splitByChar(GameCanvas.pieces4002[l].text, ',');
          newItems[l] = new BattleStats(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), fields[4].equals("1"));
        }
        GameCanvas.friendNews = new BattleStats[oldCount + newCount];
        for (int l = 0; l < oldCount + newCount; l++)
          GameCanvas.friendNews[l] = ((l < oldCount) ? oldItems[l] : newItems[(l - oldCount)]);
      }
      GameCanvas.friendNews = dedupe(GameCanvas.friendNews);
      GameCanvas.pieces4002 = null;
      GameCanvas.saveManager.applySlot(true, SaveManager.FRIEND);
    }
  }

  static void refreshAllTiers()
  {
    Enumeration e = registry.elements();
    while (e.hasMoreElements())
    {
      BattleStats entry = (BattleStats)e.nextElement();
      entry.updateTier();
    }
  }

  static void compactRegistry()
  {
    // Rebuilds by inserting each entry in turn, which orders by descending level and keeps only
    // the first entry for each key.
    Vector sorted = new Vector(registry.size());
    Enumeration e = registry.elements();

    while (e.hasMoreElements()) {
      BattleStats entry = (BattleStats) e.nextElement();
      entry.insertSorted(sorted);
    }
    registry = sorted;
  }

  static void handleAsk()
  {
    // Request 15 only yields notice 6858 on completion or 6846 otherwise; nothing in the registry
    // changes.
    if (GameCanvas.isRequestSent(15))
    {
      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[15].isCompleted())
          continue;
        GameLoader.context.setText(Widget.MSG_NOTICE, 6858);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        break;
      }
      if (!GameCanvas.serverRequests[15].isCompleted())
      {
        GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
    }
    else
    {
      GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  static void handleAccept()
  {
    if (GameCanvas.isRequestSent(17))
    {
      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[17].isCompleted())
          continue;
        // The value extractBetween finds for md in the reply body selects the outcome; a reply
        // without one is the success path.
        String code = ConfigLoader.extractBetween(GameCanvas.serverRequests[17].responseBody, "md", ":", ",");
        if (code != null)
        {
          // Codes are compared as decimal strings, and any code other than 4005 or 4004 shows
          // nothing and leaves the requests as they are.
          if (code.equals(String.valueOf(4005)))
          {
            GameLoader.context.setText(Widget.MSG_NOTICE, 6863);
            GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
          }
          else if (code.equals(String.valueOf(4004)))
          {
            GameCanvas.eventQueue = new Vector(GameCanvas.pieces4004.length);
            for (int j = 0; j < GameCanvas.pieces4004.length; j++)
            {
              String[] fields = TextLayout.splitByChar(GameCanvas.pieces4004[j].text, ',');
              // Only the second comma-separated field of each 4004 piece is queued.
              GameCanvas.eventQueue.addElement(fields[1]);
            }
            GameCanvas.pieces4004 = null;
            GameLoader.context.setText(Widget.MSG_NOTICE, 6864);
            GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
          }
        }
        else
        {
          // Only selected requests join the friend list; the whole request list is then dropped,
          // unselected ones included.
          for (int j = 0; j < GameCanvas.friendRequests.length; j++)
            if (GameCanvas.friendRequests[j].selected)
              GameCanvas.friendRequests[j].register();
          GameCanvas.friendRequests = null;
          GameCanvas.saveManager.applySlot(true, SaveManager.FRIEND);
        }
        break;
      }
      if (!GameCanvas.serverRequests[17].isCompleted())
      {
        GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
    }
    else
    {
      GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  static void handleRemove()
  {
    if (GameCanvas.isRequestSent(16))
    {
      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[16].isCompleted())
          continue;
        // After a removal the next entry shifts into slot j, so j steps back to check it. Example:
        // with A and B both selected, removing A at 0 moves B to 0, and the decrement makes the
        // next pass look at 0 again.
        for (int j = 0; j < registry.size(); j++)
        {
          BattleStats entry = (BattleStats)registry.elementAt(j);
          if (!entry.selected)
            continue;
          registry.removeElement(entry);
          j--;
        }
        GameCanvas.saveManager.applySlot(true, SaveManager.FRIEND);
        GameLoader.context.setText(Widget.MSG_NOTICE, 6857);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        break;
      }
      if (!GameCanvas.serverRequests[16].isCompleted())
      {
        GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
    }
    else
    {
      GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  static void handleSearch()
  {
    // Cleared first so a failed or pending search leaves no results from the previous one.
    GameCanvas.foundPlayers = null;
    if (GameCanvas.isRequestSent(14))
    {
      // Without an active dialog the reply is awaited on a background thread.
      if ((GameCanvas.activeLoader == null) || (!GameCanvas.activeLoader.isActive())) {
        // The background run polls request 14 for up to five seconds and fills foundPlayers, and
        // no notice is shown on that path.
        new Thread(new BattleStats()).start(); return;
      }

      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (GameCanvas.serverRequests[14].isCompleted())
        {
          if (!GameCanvas.battleFlag)
          {
            GameLoader.context.setText(Widget.MSG_NOTICE, 7195);
            GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            break;
          }
          // A completed reply with no rows shows notice 6847 and leaves foundPlayers null.
          if ((GameCanvas.foundPlayers = collectSkillStats()) == null)
          {
            GameLoader.context.setText(Widget.MSG_NOTICE, 6847);
            GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
          }
          break;
        }
      }
      if (!GameCanvas.serverRequests[14].isCompleted())
      {
        GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
      // The early return above guarantees a present, active loader here.
      GameCanvas.activeLoader.stopGame();
    }
    else if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
    {
      GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.activeLoader.stopGame();
    }
  }

  // Inserts this entry ordered by descending level, skipping it if its key is already present.
  void insertSorted(Vector list)
  {
    if (!list.isEmpty())
    {
      int size = list.size();
      for (int j = 0; j < size; j++)
      {
        // A matching key found before the insertion point ends the call with no change.
        if (((BattleStats)list.elementAt(j)).key.equals(this.key))
          return;
        // Using >= puts the new entry ahead of existing ones of equal level. Example: levels 30,
        // 20 and a new 20 give 30, new 20, old 20.
        if (this.level >= ((BattleStats)list.elementAt(j)).level)
        {
          // The rest of the list is scanned for the same key before inserting, so a duplicate
          // anywhere is rejected.
          for (int k = j + 1; k < size; k++)
            if (((BattleStats)list.elementAt(k)).key.equals(this.key))
              return;
          list.insertElementAt(this, j);
          break;
        }
      }
      // The size is unchanged here only when the level is below every listed level, so the entry
      // goes to the end.
      if (list.size() != size)
        return;
      list.addElement(this);
    }
    else
    {
      list.addElement(this);
    }
  }

  void rollReward(Widget widget)
  {
    // Outcome by roll: below 45, money from 1 to 9; 45 to 88 or exactly 99, a score of 1 to 5
    // passed to tryAdvanceUnit; 89 to 91, a card from randomCard; 92 to 94, a weapon card; 95 and
    // 96, an item keyed 830010 to 830015; 97 and 98, an item keyed 830140 to 830144.
    int roll = GameCanvas.randomBetween(0, 100);
    if (roll < 45)
    {
      GameCanvas.boxMoney = GameCanvas.randomBetween(1, 9);
      GameCanvas.applyPayload(0, 0, GameCanvas.boxMoney, null);
      widget.setText(Widget.MSG_NOTICE, 6607);
      widget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, SaveManager.PLAYER_TEAM_VALUE);
    }
    else if ((roll < 89) || (roll == 99))
    {
      GameCanvas.score = GameCanvas.randomBetween(1, 5);
      GameCanvas.tryAdvanceUnit(0, GameCanvas.score, false);
      widget.setText(Widget.MSG_NOTICE, 6608);
      widget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, SaveManager.PLAYER_TEAM_VALUE);
    }
    else if (roll < 92)
    {
      int item = GameCanvas.randomCard(true);
      // boxItemKey takes column 35 of the chosen itemInfo row, while the two keyed branches below
      // pick the key first and find its row by that column.
      GameCanvas.boxItemKey = GameCanvas.itemInfo[item][35];
      GameCanvas.giveItem(item, 4, 1, null, GameCanvas.itemInfo[item][0]);
      widget.setText(Widget.MSG_NOTICE, 6643);
      widget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, SaveManager.ENTITY_SKILL_CARD);
    }
    else if (roll < 95)
    {
      int item = GameCanvas.randomWeaponCard();
      GameCanvas.boxItemKey = GameCanvas.itemInfo[item][35];
      GameCanvas.giveItem(item, 3, 1, null, GameCanvas.itemInfo[item][0]);
      widget.setText(Widget.MSG_NOTICE, 6643);
      widget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, SaveManager.ENTITY_WEAPON_CARD);
    }
    else if (roll < 97)
    {
      int item = GameCanvas.randomBetween(830010, 830015);
      GameCanvas.boxItemKey = item;
      item = GameCanvas.indexOfValue(item, GameCanvas.itemInfo, 35);
      GameCanvas.giveItem(item, 5, 1, null, 4);
      widget.setText(Widget.MSG_NOTICE, 6643);
      widget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, SaveManager.ENTITY_MISC);
    }
    else if (roll < 99)
    {
      int item = GameCanvas.randomBetween(830140, 830144);
      GameCanvas.boxItemKey = item;
      item = GameCanvas.indexOfValue(item, GameCanvas.itemInfo, 35);
      GameCanvas.giveItem(item, 5, 1, null, 4);
      widget.setText(Widget.MSG_NOTICE, 6643);
      widget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, SaveManager.ENTITY_MISC);
    }
    // The box is marked claimed whatever the roll, and the friend and other slots are then saved.
    this.claimed = true;
    GameCanvas.saveManager.applySlot(true, SaveManager.FRIEND);
    GameCanvas.saveManager.applySlot(true, SaveManager.OTHER);
    EventLogger.sendEvent("Open_FriednBox");
  }

  // Tier relative to the local player's level: 2 = far above, 1 = far below, 0 = close.
  void updateTier()
  {
    // Bounds are exclusive. Example: with the local player at level 30, level 43 gives 2, 42 or 18
    // give 0, and 17 gives 1.
    if (this.level > GameCanvas.players[0].stats[64] + 12)
      this.tier = 2;
    else if (this.level < GameCanvas.players[0].stats[64] - 12)
      this.tier = 1;
    else
      this.tier = 0;
  }

  void register()
  {
    // Goes through insertSorted, so an entry whose key is already registered is not added.
    insertSorted(registry);
  }

  void startPvp()
  {
    // Request 20 fetches the opponent; on completion the reply units fill row 0 and the battle
    // state is entered.
    if (GameCanvas.isRequestSent(20))
    {
      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[20].isCompleted())
          continue;
        // Any exception during setup shows notice 7179 instead; sent is only set once the steps
        // before it have succeeded.
        try
        {
          GameCanvas.refreshMenu(4);
          GameCanvas.loadUnitRow(0, GameCanvas.replyUnits, GameCanvas.replyUnitIds, GameCanvas.replyUnitNames);
          GameCanvas.choiceDone[0] = true;
          GameCanvas.loadActorGroups(GameCanvas.actorGroups, 0);
          GameCanvas.resetState();
          GameCanvas.barIndex = 2;
          // barIndex starts at 2, so actorGroups index 0 is loaded.
          GameCanvas.loadActorGroup(GameCanvas.actorGroups[(GameCanvas.barIndex - 2)]);
          GameCanvas.gameMode = 4;
          GameCanvas.setState((byte)9);
          this.sent = true;
          GameCanvas.saveManager.applySlot(true, SaveManager.FRIEND);
          GameCanvas.selectPage(9);
          EventLogger.sendEvent("Battle_FriendPK");
        }
        catch (Exception e)
        {
          GameLoader.context.setText(Widget.MSG_NOTICE, 7179);
          GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        }
        break;
      }

      if (!GameCanvas.serverRequests[20].isCompleted())
      {
        GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
    }
    else
    {
      GameLoader.context.setText(Widget.MSG_NOTICE, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  // Waits up to five seconds for the reply to dialog 14.
  @Override
  public void run()
  {
    long start = GameUtil.serverTime();
    // Elapsed time comes from GameUtil.serverTime and the loop polls without sleeping; if the
    // reply does not complete in time, foundPlayers stays null as handleSearch left it.
    while (GameUtil.serverTime() - start < 5000L)
    {
      if (GameCanvas.serverRequests[14].isCompleted())
      {
        GameCanvas.foundPlayers = collectSkillStats();
        break;
      }
    }
  }
}
