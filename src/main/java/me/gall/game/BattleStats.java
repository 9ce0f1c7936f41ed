package me.gall.game;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

public class BattleStats
  implements Runnable, GameConstants
{
  public static Vector registry;
  public String title;
  public String key;
  public int level;
  public int rank;
  public boolean flagged;
  public boolean enabled;
  public boolean claimed;
  public boolean sent;
  public String label1;
  public String label2;
  byte tier;
  boolean selected;

  static
  {
    registry = new Vector();
  }

  public BattleStats()
  {
    this("", "", -1, -1, false);
  }

  public BattleStats(String paramString1, String paramString2, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    this.label1 = "0";
    this.label2 = "0";

    this.key = paramString1;
    this.title = paramString2;
    this.level = paramInt1;
    this.rank = paramInt2;
    this.flagged = paramBoolean;
    this.enabled = true;
    this.claimed = false;
    this.sent = false;
    this.selected = false;
    updateTier();
  }

  static int countSelected(BattleStats[] paramArrayOfBattleStats)
  {
    int i = 0;
    if (paramArrayOfBattleStats != null)
      for (int j = 0; j < paramArrayOfBattleStats.length; j++)
        if (paramArrayOfBattleStats[j].selected)
          i++;
    // Zero for a null array; any null element in a non-null array throws when its flag is read.
    return i;
  }

  static int countSelected(Vector paramVector)
  {
    // Unlike the array overload, a null vector is not accepted here.
    int i = 0;
    for (int j = 0; j < paramVector.size(); j++)
      if (((BattleStats)paramVector.elementAt(j)).selected)
        i++;
    return i;
  }

  // Drops entries whose key repeats an earlier entry or is already in the registry.
  private static BattleStats[] dedupe(BattleStats[] paramArrayOfBattleStats)
  {
    // Membership is by reference, so removeElement below drops exactly the entry just appended;
    // the first occurrence of a key is kept. Example: keys a, b, a keep a and b, in that order.
    Vector localVector = new Vector();
    for (int i = 0; i < paramArrayOfBattleStats.length; i++)
    {
      localVector.addElement(paramArrayOfBattleStats[i]);
      for (int j = 0; j < i; j++)
        if (paramArrayOfBattleStats[i].key.equals(paramArrayOfBattleStats[j].key))
        {
          localVector.removeElement(paramArrayOfBattleStats[i]);
          break;
        }
      for (int j = 0; j < registry.size(); j++)
        if (paramArrayOfBattleStats[i].key.equals(((BattleStats)registry.elementAt(j)).key))
        {
          localVector.removeElement(paramArrayOfBattleStats[i]);
          break;
        }
    }
    // An input that is empty or fully duplicated yields null, not an empty array; callers storing
    // the result must allow for null.
    BattleStats[] arrayOfBattleStats = null;
    if (localVector.size() > 0)
    {
      arrayOfBattleStats = new BattleStats[localVector.size()];
      for (int j = 0; j < arrayOfBattleStats.length; j++)
        arrayOfBattleStats[j] = ((BattleStats)localVector.elementAt(j));
    }
    return arrayOfBattleStats;
  }

  static BattleStats[] findByTitle(String paramString)
  {
    Enumeration localEnumeration = registry.elements();
    Vector localVector = new Vector();
    while (localEnumeration.hasMoreElements())
    {
      BattleStats localBattleStats = (BattleStats)localEnumeration.nextElement();
      // Substring match on the title, so an empty search string matches every entry. No match
      // gives null.
      if (localBattleStats.title.indexOf(paramString) >= 0)
        localVector.addElement(localBattleStats);
    }
    BattleStats[] arrayOfBattleStats;
    if (localVector.isEmpty())
    {
      arrayOfBattleStats = null;
    }
    else
    {
      arrayOfBattleStats = new BattleStats[localVector.size()];
      for (int i = 0; i < arrayOfBattleStats.length; i++)
        arrayOfBattleStats[i] = ((BattleStats)localVector.elementAt(i));
    }
    return arrayOfBattleStats;
  }

  static BattleStats findByKey(String paramString)
  {
    Enumeration localEnumeration = registry.elements();
    BattleStats localBattleStats;
    while (localEnumeration.hasMoreElements())
    {
      localBattleStats = (BattleStats)localEnumeration.nextElement();
      if (localBattleStats.key.equals(paramString))
        return localBattleStats;
    }
    // A miss returns null; the first match wins if keys repeat.
    localBattleStats = null;
    return localBattleStats;
  }

  static void handleDialog9()
  {
    BattleStats[] arrayOfBattleStats = null;
    if (GameCanvas.isRequestSent(9))
    {
      GameCanvas.activeLoader.resetTimer();
      // Busy-waits on the calling thread until a reply arrives or the dialog times out.
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[9].isCompleted())
          continue;
        mergeIncoming();
        break;
      }

      // Reaching here without a reply means the wait timed out.
      if (!GameCanvas.serverRequests[9].isCompleted())
      {
        GameLoader.context.setText(118, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
      else if (GameCanvas.isRequestSent(18))
      {
        GameCanvas.activeLoader.resetTimer();
        while (!GameCanvas.activeLoader.isTimedOut())
          if (GameCanvas.serverRequests[18].isCompleted())
          {
            // The skill tables are read and then reset, so this result can be taken only once per
            // reply.
            arrayOfBattleStats = collectSkillStats();
            if (!GameCanvas.battleFlag)
            {
              GameLoader.context.setText(118, 7195);
              GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            }
            else if (arrayOfBattleStats == null)
            {
              // No skill rows means the registry is cleared entirely.
              registry.removeAllElements();
            }
            else
            {
              int i;
              // Carry the local state flags over to the refreshed entries.
              for (i = 0; i < arrayOfBattleStats.length; i++)
                for (int j = 0; j < registry.size(); j++)
                {
                  BattleStats localBattleStats = (BattleStats)registry.elementAt(j);
                  if (!arrayOfBattleStats[i].key.equals(localBattleStats.key))
                    continue;
                  arrayOfBattleStats[i].enabled = localBattleStats.enabled;
                  arrayOfBattleStats[i].claimed = localBattleStats.claimed;
                  arrayOfBattleStats[i].sent = localBattleStats.sent;
                  break;
                }

              // Flags are copied before clearing, since matching needs the old entries. register()
              // keeps level order and skips repeated keys.
              registry.removeAllElements();
              for (i = 0; i < arrayOfBattleStats.length; i++)
                arrayOfBattleStats[i].register();
            }

            GameCanvas.saveManager.applySlot(true, 13);
            break;
          }

        if (!GameCanvas.serverRequests[18].isCompleted())
        {
          GameLoader.context.setText(118, 6846);
          GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        }
      }
    }
    else
    {
      GameLoader.context.setText(118, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }

    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  static BattleStats[] collectSkillStats()
  {
    int i = 0;
    // Counts leading non-null names, capped at 20; the first null ends the list, so later rows are
    // ignored.
    for (int j = 0; (j < 20) && (GameCanvas.playerRecordNames[j] != null); j++)
      i++;
    BattleStats[] localObject = null;
    if (i != 0)
    {
      localObject = new BattleStats[i];
      // Fields used: column 4 as level, column 3 as rank, column 12 equal to 1 as the flagged
      // state.
      for (int k = 0; k < i; k++)
        localObject[k] = new BattleStats(GameCanvas.playerRecordIds[k], GameCanvas.playerRecordNames[k], GameCanvas.playerRecords[k][4], GameCanvas.playerRecords[k][3], GameCanvas.playerRecords[k][12] == 1);
      // Replaces the table with a fresh zeroed 20 by keyCodesA.length grid, so the rows read above
      // are consumed.
      int[] m = { 20, GameConstants.keyCodesA.length };
      GameCanvas.playerRecords = (int[][])Array.newInstance(Integer.TYPE, m);
      GameCanvas.playerRecordIds = new String[20];
      GameCanvas.playerRecordNames = new String[20];
    }
    // Null when there were no rows; in that case the tables are left untouched.
    return localObject;
  }

  static void mergeIncoming()
  {
    // Pieces of 4003 remove registry entries named by the first comma field of each payload.
    if ((GameCanvas.pieces4003 != null) && (GameCanvas.pieces4003.length > 0))
    {
      for (int i = 0; i < GameCanvas.pieces4003.length; i++)
      {
        String[] arrayOfString = TextLayout.splitByChar(GameCanvas.pieces4003[i].text, ',');
        Object localObject = findByKey(arrayOfString[0]);
        if (localObject != null)
          registry.removeElement(localObject);
      }
      GameCanvas.pieces4003 = null;
      GameCanvas.saveManager.applySlot(true, 13);
    }
    if ((GameCanvas.pieces4001 != null) && (GameCanvas.pieces4001.length > 0))
    {
      String[] arrayOfString;
      BattleStats[] localObject;
      if (GameCanvas.friendRequests == null)
      {
        GameCanvas.friendRequests = new BattleStats[GameCanvas.pieces4001.length];
        for (int j = 0; j < GameCanvas.friendRequests.length; j++)
        {
          arrayOfString = TextLayout.splitByChar(GameCanvas.pieces4001[j].text, ',');
          // Each payload is key, title, level, rank, flag ("1" is true). Fewer than five fields or
          // a non-numeric level or rank throws.
          GameCanvas.friendRequests[j] = new BattleStats(arrayOfString[0], arrayOfString[1], Integer.parseInt(arrayOfString[2]), Integer.parseInt(arrayOfString[3]), arrayOfString[4].equals("1"));
        }
      }
      else
      {
        localObject = GameCanvas.friendRequests;
        int i = localObject.length;
        int k = GameCanvas.pieces4001.length;
        BattleStats[] arrayOfBattleStats = new BattleStats[k];
        for (int l = 0; l < k; l++)
        {
          arrayOfString = TextLayout.splitByChar(GameCanvas.pieces4001[l].text, ',');
          arrayOfBattleStats[l] = new BattleStats(arrayOfString[0], arrayOfString[1], Integer.parseInt(arrayOfString[2]), Integer.parseInt(arrayOfString[3]), arrayOfString[4].equals("1"));
        }
        // Old entries come first and new ones follow, so dedupe keeps existing items over repeats.
        // Example: 3 old plus 2 new gives 5 slots before deduping.
        GameCanvas.friendRequests = new BattleStats[i + k];
        for (int l = 0; l < i + k; l++)
          GameCanvas.friendRequests[l] = ((l < i) ? localObject[l] : arrayOfBattleStats[(l - i)]);
      }
      // Entries whose keys are already in the registry are also dropped, and the result may be
      // null.
      GameCanvas.friendRequests = dedupe(GameCanvas.friendRequests);
      GameCanvas.pieces4001 = null;
      GameCanvas.saveManager.applySlot(true, 13);
    }
    if ((GameCanvas.pieces4002 != null) && (GameCanvas.pieces4002.length > 0))
    {
      String[] arrayOfString;
      BattleStats[] localObject;
      if (GameCanvas.friendNews == null)
      {
        GameCanvas.friendNews = new BattleStats[GameCanvas.pieces4002.length];
        for (int j = 0; j < GameCanvas.friendNews.length; j++)
        {
          arrayOfString = TextLayout.splitByChar(GameCanvas.pieces4002[j].text, ',');
          GameCanvas.friendNews[j] = new BattleStats(arrayOfString[0], arrayOfString[1], Integer.parseInt(arrayOfString[2]), Integer.parseInt(arrayOfString[3]), arrayOfString[4].equals("1"));
        }
      }
      else
      {
        localObject = GameCanvas.friendNews;
        int i = localObject.length;
        int k = GameCanvas.pieces4002.length;
        BattleStats[] arrayOfBattleStats = new BattleStats[k];
        for (int l = 0; l < k; l++)
        {
          arrayOfString = TextLayout.splitByChar(GameCanvas.pieces4002[l].text, ',');
          arrayOfBattleStats[l] = new BattleStats(arrayOfString[0], arrayOfString[1], Integer.parseInt(arrayOfString[2]), Integer.parseInt(arrayOfString[3]), arrayOfString[4].equals("1"));
        }
        GameCanvas.friendNews = new BattleStats[i + k];
        for (int l = 0; l < i + k; l++)
          GameCanvas.friendNews[l] = ((l < i) ? localObject[l] : arrayOfBattleStats[(l - i)]);
      }
      GameCanvas.friendNews = dedupe(GameCanvas.friendNews);
      GameCanvas.pieces4002 = null;
      GameCanvas.saveManager.applySlot(true, 13);
    }
  }

  static void refreshAllTiers()
  {
    Enumeration localEnumeration = registry.elements();
    while (localEnumeration.hasMoreElements())
    {
      BattleStats localBattleStats = (BattleStats)localEnumeration.nextElement();
      localBattleStats.updateTier();
    }
  }

  static void compactRegistry()
  {
    Vector items = new Vector(registry.size());
    Enumeration items2 = registry.elements();

    while (items2.hasMoreElements()) {
      BattleStats i = (BattleStats) items2.nextElement();
      // Rebuilding through insertSorted sorts by descending level and removes later duplicate
      // keys.
      i.insertSorted(items);
    }
    registry = items;
  }

  static void handleDialog15()
  {
    if (GameCanvas.isRequestSent(15))
    {
      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[15].isCompleted())
          continue;
        GameLoader.context.setText(118, 6858);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        break;
      }
      if (!GameCanvas.serverRequests[15].isCompleted())
      {
        GameLoader.context.setText(118, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
    }
    else
    {
      GameLoader.context.setText(118, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  static void handleDialog17()
  {
    if (GameCanvas.isRequestSent(17))
    {
      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[17].isCompleted())
          continue;
        String str = ConfigLoader.extractBetween(GameCanvas.serverRequests[17].responseBody, "md", ":", ",");
        if (str != null)
        {
          if (str.equals(String.valueOf(4005)))
          {
            GameLoader.context.setText(118, 6863);
            GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
          }
          else if (str.equals(String.valueOf(4004)))
          {
            // Only the second comma field of each 4004 payload is queued.
            GameCanvas.eventQueue = new Vector(GameCanvas.pieces4004.length);
            for (int j = 0; j < GameCanvas.pieces4004.length; j++)
            {
              String[] arrayOfString = TextLayout.splitByChar(GameCanvas.pieces4004[j].text, ',');
              GameCanvas.eventQueue.addElement(arrayOfString[1]);
            }
            GameCanvas.pieces4004 = null;
            GameLoader.context.setText(118, 6864);
            GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
          }
        }
        else
        {
          // With no "md" value in the reply, the selected bundle items are registered and the
          // bundle is discarded.
          for (int j = 0; j < GameCanvas.friendRequests.length; j++)
            if (GameCanvas.friendRequests[j].selected)
              GameCanvas.friendRequests[j].register();
          GameCanvas.friendRequests = null;
          GameCanvas.saveManager.applySlot(true, 13);
        }
        break;
      }
      if (!GameCanvas.serverRequests[17].isCompleted())
      {
        GameLoader.context.setText(118, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
    }
    else
    {
      GameLoader.context.setText(118, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  static void handleDialog16()
  {
    if (GameCanvas.isRequestSent(16))
    {
      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[16].isCompleted())
          continue;
        for (int j = 0; j < registry.size(); j++)
        {
          BattleStats localBattleStats = (BattleStats)registry.elementAt(j);
          if (!localBattleStats.selected)
            continue;
          registry.removeElement(localBattleStats);
          // Steps back after a removal so the element shifted into slot j is still checked.
          j--;
        }
        GameCanvas.saveManager.applySlot(true, 13);
        GameLoader.context.setText(118, 6857);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        break;
      }
      if (!GameCanvas.serverRequests[16].isCompleted())
      {
        GameLoader.context.setText(118, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
    }
    else
    {
      GameLoader.context.setText(118, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  static void handleDialog14()
  {
    // Cleared first so a failed or timed-out request leaves no stale result.
    GameCanvas.foundPlayers = null;
    if (GameCanvas.isRequestSent(14))
    {
      // Without an active dialog the reply is awaited on a background thread.
      if ((GameCanvas.activeLoader == null) || (!GameCanvas.activeLoader.isActive())) {
        new Thread(new BattleStats()).start(); return;
      }

      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (GameCanvas.serverRequests[14].isCompleted())
        {
          if (!GameCanvas.battleFlag)
          {
            GameLoader.context.setText(118, 7195);
            GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            break;
          }
          if ((GameCanvas.foundPlayers = collectSkillStats()) == null)
          {
            GameLoader.context.setText(118, 6847);
            GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
          }
          break;
        }
      }
      if (!GameCanvas.serverRequests[14].isCompleted())
      {
        GameLoader.context.setText(118, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
      // Only this handler calls stopGame without a null check, which holds because a null or
      // inactive dialog returned earlier.
      GameCanvas.activeLoader.stopGame();
    }
    else if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
    {
      GameLoader.context.setText(118, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.activeLoader.stopGame();
    }
  }

  // Inserts this entry ordered by descending level, skipping it if its key is already present.
  void insertSorted(Vector paramVector)
  {
    if (!paramVector.isEmpty())
    {
      int i = paramVector.size();
      for (int j = 0; j < i; j++)
      {
        if (((BattleStats)paramVector.elementAt(j)).key.equals(this.key))
          return;
        // Ties insert before existing equal levels, so a newer entry precedes an older one of the
        // same level.
        if (this.level >= ((BattleStats)paramVector.elementAt(j)).level)
        {
          for (int k = j + 1; k < i; k++)
            if (((BattleStats)paramVector.elementAt(k)).key.equals(this.key))
              return;
          paramVector.insertElementAt(this, j);
          break;
        }
      }
      // The size changes only if an insertion happened; otherwise the entry is appended at the
      // end, being the lowest.
      if (paramVector.size() != i)
        return;
      paramVector.addElement(this);
    }
    else
    {
      paramVector.addElement(this);
    }
  }

  void rollReward(Widget paramWidget)
  {
    // Branches split the 0–99 roll: 0–44 (45%), 45–88 plus 99 (45%), 89–91, 92–94, 95–96 and
    // 97–98.
    int i = GameCanvas.randomBetween(0, 100);
    if (i < 45)
    {
      GameCanvas.boxMoney = GameCanvas.randomBetween(1, 9);
      GameCanvas.applyPayload(0, 0, GameCanvas.boxMoney, null);
      paramWidget.setText(118, 6607);
      paramWidget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, 22);
    }
    else if ((i < 89) || (i == 99))
    {
      GameCanvas.score = GameCanvas.randomBetween(1, 5);
      GameCanvas.tryAdvanceUnit(0, GameCanvas.score, false);
      paramWidget.setText(118, 6608);
      paramWidget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, 22);
    }
    else if (i < 92)
    {
      int j = GameCanvas.randomCard(true);
      GameCanvas.boxItemKey = GameCanvas.itemInfo[j][35];
      GameCanvas.giveItem(j, 4, 1, null, GameCanvas.itemInfo[j][0]);
      paramWidget.setText(118, 6643);
      paramWidget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, 3);
    }
    else if (i < 95)
    {
      int j = GameCanvas.randomWeaponCard();
      GameCanvas.boxItemKey = GameCanvas.itemInfo[j][35];
      GameCanvas.giveItem(j, 3, 1, null, GameCanvas.itemInfo[j][0]);
      paramWidget.setText(118, 6643);
      paramWidget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, 2);
    }
    else if (i < 97)
    {
      int j = GameCanvas.randomBetween(830010, 830015);
      GameCanvas.boxItemKey = j;
      j = GameCanvas.indexOfValue(j, GameCanvas.itemInfo, 35);
      GameCanvas.giveItem(j, 5, 1, null, 4);
      paramWidget.setText(118, 6643);
      paramWidget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, 4);
    }
    else if (i < 99)
    {
      int j = GameCanvas.randomBetween(830140, 830144);
      GameCanvas.boxItemKey = j;
      j = GameCanvas.indexOfValue(j, GameCanvas.itemInfo, 35);
      GameCanvas.giveItem(j, 5, 1, null, 4);
      paramWidget.setText(118, 6643);
      paramWidget.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      GameCanvas.saveManager.applySlot(true, 4);
    }
    // The entry is marked claimed whichever branch ran.
    this.claimed = true;
    GameCanvas.saveManager.applySlot(true, 13);
    GameCanvas.saveManager.applySlot(true, 12);
    EventLogger.sendEvent("Open_FriednBox");
  }

  // Tier relative to the local player's level: 2 = far above, 1 = far below, 0 = close.
  void updateTier()
  {
    // Example: at player level 30, 43 and above is tier 2, 17 and below is tier 1, and 18–42 is
    // tier 0.
    if (this.level > GameCanvas.players[0].stats[64] + 12)
      this.tier = 2;
    else if (this.level < GameCanvas.players[0].stats[64] - 12)
      this.tier = 1;
    else
      this.tier = 0;
  }

  void register()
  {
    // Adds to the shared registry in level order; an entry whose key is already there is silently
    // skipped.
    insertSorted(registry);
  }

  void startPvp()
  {
    if (GameCanvas.isRequestSent(20))
    {
      GameCanvas.activeLoader.resetTimer();
      while (!GameCanvas.activeLoader.isTimedOut())
      {
        if (!GameCanvas.serverRequests[20].isCompleted())
          continue;
        // Any exception during PvP setup shows an error instead of propagating; state changed
        // before the throw stays changed.
        try
        {
          GameCanvas.refreshMenu(4);
          GameCanvas.loadUnitRow(0, GameCanvas.replyUnits, GameCanvas.replyUnitIds, GameCanvas.replyUnitNames);
          GameCanvas.choiceDone[0] = true;
          GameCanvas.loadActorGroups(GameCanvas.actorGroups, 0);
          GameCanvas.resetState();
          GameCanvas.barIndex = 2;
          GameCanvas.loadActorGroup(GameCanvas.actorGroups[(GameCanvas.barIndex - 2)]);
          GameCanvas.gameMode = 4;
          GameCanvas.setState((byte)9);
          this.sent = true;
          GameCanvas.saveManager.applySlot(true, 13);
          GameCanvas.selectPage(9);
          EventLogger.sendEvent("Battle_FriendPK");
        }
        catch (Exception localException)
        {
          GameLoader.context.setText(118, 7179);
          GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        }
        break;
      }

      if (!GameCanvas.serverRequests[20].isCompleted())
      {
        GameLoader.context.setText(118, 6846);
        GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      }
    }
    else
    {
      GameLoader.context.setText(118, 6846);
      GameLoader.context.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
    if ((GameCanvas.activeLoader != null) && (GameCanvas.activeLoader.isActive()))
      GameCanvas.activeLoader.stopGame();
  }

  // Waits up to five seconds for the reply to dialog 14.
  @Override
  public void run()
  {
    long l = GameUtil.serverTime();
    // Polls without sleeping for up to 5000 ms of server time; on timeout the aura result is left
    // unchanged.
    while (GameUtil.serverTime() - l < 5000L)
    {
      if (GameCanvas.serverRequests[14].isCompleted())
      {
        GameCanvas.foundPlayers = collectSkillStats();
        break;
      }
    }
  }
}
