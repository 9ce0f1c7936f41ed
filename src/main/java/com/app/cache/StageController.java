/*
 * Runs a level-by-level limit campaign for one player whose PlayerStats is held in a static field.
 * handleMenuAction chooses a difficulty slot or starts a stage when tries remain; updateStage then
 * loads it over several frames. At step 1, advanceStage either rewards a win and raises the level,
 * or on a loss posts the star total, releases the player and spends a try. A win on an
 * ADD_BUFF_LEVEL multiple sets needsRefresh, which the next handleMenuAction consumes by shuffling
 * upgradeChoices for drawChoicePanel and purchaseStat. Most methods dereference the player, so
 * setPlayer or startNewGame must run first.
 */
package com.app.cache;

import com.app.campaign.CampaignType;
import com.app.game.campaign.LevelBracket;
import com.app.game.campaign.LimitCampaign;
import com.app.game.campaign.StageType;
import com.game.online.service.LeaderBoardHelper;
import com.app.storage.SaveManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import me.gall.game.EventLogger;
import me.gall.game.GameCanvas;
import me.gall.game.GameConstants;
import me.gall.game.RewardItem;
import me.gall.game.Sprite;
import me.gall.game.TextLayout;
import me.gall.game.Widget;

public class StageController
  implements GameConstants
{
  /**
   * Star total and level of the last lost run, copied before the player is dropped.
   */
  public static int savedStars;
  public static int savedLevel;
  public static int levelThresholds[] = { 10, 15, 20 };
  /**
   * Stars won per difficulty slot, indexed by selectedSlot and parsed on use; a win on slot 1 adds
   * 6.
   */
  public static String starRewards[] = new String[] { "3", "6", "9" };
  /**
   * Three rows of three tiers; rewardFor picks the row by level and adds the tier.
   */
  public static String rewardTable[] = { "3", "6", "9", "3", "6", "9", "3", "6", "9" };
  /**
   * Price in spendable stars for each upgrade slot, which purchaseStat also adds as the stat
   * bonus.
   */
  public static final String upgradeCosts[] = { "3", "15", "30" };
  static final String EVERDAY_CHALLENGE_TIMES = "3";
  /**
   * Held as text and read back through parseCount; setTriesLeft, resetTriesLeft and spendTry are
   * its only writers.
   */
  private static String triesLeft;
  private static PlayerStats player;
  private static RewardItem pendingReward;
  /**
   * Set by a win on an ADD_BUFF_LEVEL multiple and cleared when handleMenuAction opens the upgrade
   * overlay.
   */
  private static boolean needsRefresh = false;
  /**
   * Three distinct stat types filled by shuffleUpgrades; each slot's price is the matching
   * upgradeCosts entry.
   */
  private static StatType upgradeChoices[] = new StatType[3];

  /**
   * Called from updateStage step 1; battleWon picks the branch.
   */
  static void advanceStage()
  {
    if (!GameCanvas.battleWon)
    {
      if (player != null)
      {
        // The final star total and level are captured before the player is released so the score can
        // still be submitted afterwards.
        StageController.savedStars = player.getStarTotal();
        StageController.savedLevel = player.getLevel();
        // The max-score cache gets the star total and is flushed at once, before the player is
        // released.
        LeaderBoardHelper.cacheMaxScore(CampaignType.current.getBoardId(), StageController.savedStars);
        LeaderBoardHelper.flushMaxScore(CampaignType.current.getBoardId());
        GameCanvas.saveManager.applySlot(true, SaveManager.PLAYER_SGP);
        EventLogger.sendEvent("Finish_Limit");
        // Releasing and nulling the player ends the run; the next run needs startNewGame or
        // setPlayer.
        player.release();
        player = null;
      }

      // Outside hard mode one try is spent each time a run ends.
      spendTry();
      GameCanvas.saveManager.applySlot(true, SaveManager.OTHER);
      GameCanvas.saveManager.applySlot(true, SaveManager.EXPEDITION_LIMIT);
    } else {
      // The win branch assumes a player exists. Total and spendable stars grow by the same slot
      // reward, e.g. slot 2 adds 9 to both.
      player.setStarTotal(player.getStarTotal() + GameCanvas.parseIntOrZero(starRewards[WonderlandPanel.selectedSlot]));
      player.setStarsLeft(player.getStarsLeft() + GameCanvas.parseIntOrZero(starRewards[WonderlandPanel.selectedSlot]));
      // The level tested here is the one just cleared, because incrementLevel runs only at the
      // end; a null pick from pickRandomReward grants nothing but is still stored for
      // getPendingReward.
      if (player.getLevel() % PlayerStats.BOSS_LEVEL == 0) {
        pendingReward = pickRandomReward(WonderlandPanel.selectedSlot);

        if (pendingReward != null) {
          pendingReward.grant();
          GameCanvas.saveManager.refreshSlot(true, pendingReward.id.intValue());
        }
      }

      // The flag only marks the upgrade overlay as due; the shuffle happens in handleMenuAction.
      if (player.getLevel() % PlayerStats.ADD_BUFF_LEVEL == 0)
        needsRefresh = true;

      player.incrementLevel();
      GameCanvas.saveManager.applySlot(true, SaveManager.EXPEDITION_LIMIT);
    }
  }
  
  public static void setPlayer(PlayerStats stats) {
    player = stats;
  }

  /**
   * Each stat raises its own bonus: HP hpBonus, POW powBonus, DEX dexBonus and SPD spdBonus. The
   * panel labels follow this same mapping.
   */
  public static void applyStatBonus(StatType stat, int amount) {
    switch (stat) {
    case HP:
      player.setHpBonus(player.getHpBonus() + amount);

      break;
    case POW:
      player.setPowBonus(player.getPowBonus() + amount);

      break;
    case DEX:
      player.setDexBonus(player.getDexBonus() + amount);

      break;
    case SPD:
      player.setSpdBonus(player.getSpdBonus() + amount);
      break;
    default:
      break;
    }
  }
  
  /**
   * Levels up to 30 use entries 0-2, up to 50 entries 3-5 and above that 6-8; level 40 with tier 2
   * reads entry 5, "9". The tier must be 0 to 2.
   */
  public static int rewardFor(int level, int tier) {
    return level <= 30 ? GameCanvas.parseCount(rewardTable[(tier + 0)]) : 
      level <= 50 ? GameCanvas.parseCount(rewardTable[(tier + 3)]) : GameCanvas.parseCount(rewardTable[(tier + 6)]);
  }

  public static void drawLevelUpPanel(Graphics g, Widget form) {
    int baseX = form.position[0];
    int baseY = form.position[1];
    WonderlandPanel.boardSprite.drawFrame(g, baseX, baseY, 46 + CampaignType.current.getFrameOffset());
    WonderlandPanel.boardSprite.drawFrame(g, baseX + pointHeaderA[0], baseY + pointHeaderA[1], 46 + CampaignType.current.getFrameOffset() - 2);
    GameCanvas.panelSprite.drawFrame(g, baseX + rectTinyIcon[0], baseY + rectTinyIcon[1], 240);
    GameCanvas.panelSprite.drawWithFrame(g, form, baseX + rectCloseTop[0], baseY + rectCloseTop[1], rectCloseTop[2], rectCloseTop[3], baseX + pointIconCorner[0], baseY + pointIconCorner[1], 194, 1);
    GameCanvas.hudLayer.drawWithFrame(g, form, baseX + rectSmallButtonA[0], baseY + rectSmallButtonA[1], rectSmallButtonA[2], rectSmallButtonA[3], baseX + rectSmallButtonA[0], baseY + rectSmallButtonA[1], 49, 1);

    WonderlandPanel.boardSprite.drawWithFrame(g, form, baseX + rectWideButton[0], baseY + rectWideButton[1], rectWideButton[2], rectWideButton[3], baseX + pointFooterA[0], baseY + pointFooterA[1] + 30, 27, 1);

    GameCanvas.panelSprite.drawFrame(g, baseX, baseY, 241);

    g.setFont(fontSmallBold);
    TextLayout.drawMarkupText(g, "<C=FFFFFF>神力+</C><C=FF0000> " + player.getPowBonus() + " </C><C=FFFFFF>%</C>", 60, 147, 216, 20);
    TextLayout.drawMarkupText(g, "<C=FFFFFF>神速+</C><C=FF0000> " + player.getSpdBonus() + " </C><C=FFFFFF>%</C>", 204, 147, 216, 20);
    TextLayout.drawMarkupText(g, "<C=FFFFFF>神技+</C><C=FF0000> " + player.getDexBonus() + " </C><C=FFFFFF>%</C>", 60, 178, 216, 20);
    TextLayout.drawMarkupText(g, "<C=FFFFFF>生命+</C><C=FF0000> " + player.getHpBonus() + " </C><C=FFFFFF>%</C>", 204, 178, 216, 20);
    g.setFont(fontSmallBold);
    // Slot labels sit 93 pixels apart, the same spacing as the selection highlight drawn last.
    for (int i = 0; i < 3; i++) GameCanvas.drawOutlinedText(g, "X " + starRewards[i], rectDifficultySlot[0] + baseX + 30 + i * 93, baseY + rectDifficultySlot[1] + 38, 20, 16777215, 16777215); 
    GameCanvas.drawOutlinedText(g, player.getStarTotal() + "", 137, 228, 20, 16777215, 16777215);
    GameCanvas.drawOutlinedText(g, player.getStarsLeft() + "", 243, 228, 20, 16777215, 16777215);

    // The count includes the current level: at level 1 it equals BOSS_LEVEL, and at a BOSS_LEVEL
    // multiple it is 1. The next line counts the same way toward ADD_BUFF_LEVEL.
    TextLayout.drawMarkupText(g, "<C=FFFFFF>再过</C><C=E33539> " + (PlayerStats.BOSS_LEVEL - (player.getLevel() - 1) % PlayerStats.BOSS_LEVEL) + " </C><C=FFFFFF>关获得奖励</C>", baseX + 40, baseY + 70, 216, 20);

    TextLayout.drawMarkupText(g, "<C=FFFFFF>再过</C><C=E33539> " + (PlayerStats.ADD_BUFF_LEVEL - (player.getLevel() - 1) % PlayerStats.ADD_BUFF_LEVEL) + " </C><C=FFFFFF>关加强属性</C>", baseX + 40, baseY + 70 + FONT_HEIGHT, 216, 20);

    // Frame 53 is added only while the current level is a boss level.
    if (player.getLevel() % PlayerStats.BOSS_LEVEL == 0) {
      WonderlandPanel.boardSprite.drawFrame(g, baseX, baseY, 53);
    }
    g.setFont(fontLargeBold);
    GameCanvas.drawOutlinedText(g, player.getLevel() + "", 236, 270, 17, 16777215, 0);
    WonderlandPanel.boardSprite.drawFrame(g, baseX + rectDifficultySlot[0] + WonderlandPanel.selectedSlot * 93, baseY + rectDifficultySlot[1], 38);

    g.setFont(fontSmall);
  }

  public static void drawChoicePanel(Graphics g, Widget form) {
    int baseX = form.position[0];
    int baseY = form.position[1];
    GameCanvas.panelSprite.drawFrame(g, baseX, baseY, 238 + CampaignType.current.getFrameOffset());

    for (int i = 0; i < upgradeChoices.length; i++) {
      // Each slot, 88 pixels apart, shows an icon picked by stat ordinal, a slot frame 54+i and
      // its price centred under the slot rectangle.
      WonderlandPanel.boardSprite.drawFrame(g, baseX + rectUpgradeSlot[0] + i * 88, baseY + rectUpgradeSlot[1], 49 + upgradeChoices[i].ordinal());
      WonderlandPanel.boardSprite.drawFrame(g, baseX + rectUpgradeSlot[0] + i * 88, baseY + rectUpgradeSlot[1], 54 + i);
      g.setFont(fontSmallBold);
      GameCanvas.drawOutlinedText(g, upgradeCosts[i], baseX + rectUpgradeSlot[0] + rectUpgradeSlot[2] / 2 + i * 88, baseY + rectUpgradeSlot[1] + rectUpgradeSlot[3], 20, 16777215, 16777215);
    }

    GameCanvas.drawOutlinedText(g, "最高宝石： ", 70, 146, 20, 16777215, 16777215);
    GameCanvas.drawOutlinedText(g, player.getStarTotal() + "", 70 + FONT_WIDTH * 5, 147, 20, 16711680, 16711680);
    GameCanvas.drawOutlinedText(g, "剩余： ", 175, 146, 20, 16777215, 16777215);
    GameCanvas.drawOutlinedText(g, player.getStarsLeft() + "", 175 + FONT_WIDTH * 3, 147, 20, 16711680, 16711680);

    // The passed count is level-1 because the current level is not yet cleared.
    TextLayout.drawMarkupText(g, "<C=FFFFFF>已通过</C><C=E33539> " + (player.getLevel() - 1) + "   </C><C=FFFFFF>关      再过</C><C=E33539> " + (PlayerStats.BOSS_LEVEL - (player.getLevel() - 1) % PlayerStats.BOSS_LEVEL) + "   </C><C=FFFFFF>关结算奖励</C>", 160, 312, 216, 17);

    WonderlandPanel.boardSprite.drawFrame(g, baseX, baseY, 57);
    TextLayout.drawMarkupText(g, "<C=FFFFFF>神力+</C><C=FF0000> " + player.getPowBonus() + " </C><C=FFFFFF>%</C>", 68, 366, 216, 20);
    TextLayout.drawMarkupText(g, "<C=FFFFFF>神速+</C><C=FF0000> " + player.getSpdBonus() + " </C><C=FFFFFF>%</C>", 196, 366, 216, 20);
    TextLayout.drawMarkupText(g, "<C=FFFFFF>神技+</C><C=FF0000> " + player.getDexBonus() + " </C><C=FFFFFF>%</C>", 68, 392, 216, 20);
    TextLayout.drawMarkupText(g, "<C=FFFFFF>生命+</C><C=FF0000> " + player.getHpBonus() + " </C><C=FFFFFF>%</C>", 196, 392, 216, 20);
    g.setFont(fontSmall);
  }

  public static void handleMenuAction(Widget form) {
    Widget overlay = form.children[0];
    // The pending upgrade overlay opens before the selection is handled, and the choices are
    // shuffled only once because the flag is cleared here.
    if (needsRefresh) {
      overlay.open(185, rectScreenFull[0], rectScreenFull[1], rectScreenFull[2], rectScreenFull[3], false);
      overlay.resetChildren();
      shuffleUpgrades();
      needsRefresh = false;
    }
    if (form.selectedIndex >= 0)
      switch (form.selectedIndex)
      {
      case 0:
      case 1:
      case 2:
        // Indices 0-2 only pick the difficulty slot; 3 and any other unlisted value do nothing.
        WonderlandPanel.selectedSlot = form.selectedIndex;
        break;
      case 3:
      default:
        break;
      case 4:
        GameCanvas.textPage.setText(CampaignType.current.getName() + CampaignType.current.getDescription());
        overlay.open(63, 0, 0, 0, 0, true);
        overlay.setIcon(GameCanvas.buttonSprites[3]);

        break;
      case 5:
        GameCanvas.rankingFromCampaign = true;
        overlay.open(FORM_RANKING, 0, 0, 320, 480, true);
        overlay.resetChildren();
        overlay.bindBoard(CampaignType.current.getBoardId());
        LeaderBoardHelper.loadLeaderBoardScores(GameCanvas.mainPanel, overlay, CampaignType.current.getBoardId());

        break;
      case 6:
        // Entering a stage needs a try left; otherwise a message dialog is shown and
        // the state stays unchanged.
        if (getTriesLeft() <= 0) {
          GameCanvas.mainPanel.setText(152, 7608);
          GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
          break;
        }
        GameCanvas.gameMode = 9;
        GameCanvas.setState((byte)23);
      }
  }

  /**
   * selectedIndex must be 0-2 because it indexes both upgradeCosts and upgradeChoices. With 10
   * stars left, slot 1 at 15 shows a dialog and nothing changes.
   */
  public static void purchaseStat(Widget form)
  {
    if (form.selectedIndex >= 0)
      if (player.getStarsLeft() < GameCanvas.parseIntOrZero(upgradeCosts[form.selectedIndex])) {
        GameCanvas.mainPanel.setText(118, 7581 + CampaignType.current.getFrameOffset());
        GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
      } else {
        // The bonus equals the stars spent, so buying slot 2 adds 30 to the stat and removes 30
        // stars.
        applyStatBonus(upgradeChoices[form.selectedIndex], GameCanvas.parseIntOrZero(upgradeCosts[form.selectedIndex]));
        player.setStarsLeft(player.getStarsLeft() - GameCanvas.parseIntOrZero(upgradeCosts[form.selectedIndex]));

        form.focusIndex = -1;
      }
  }

  public static void setTriesLeft(int value)
  {
    triesLeft = GameCanvas.numberText(value);
  }

  /**
   * Looks up the reward list for the stage kind and tier in the LimitCampaign table, using the
   * boss kind when the level is a BOSS_LEVEL multiple, and parses each entry. A missing table or
   * empty list falls back to five values with a leading 1 for a boss level, or three zeros
   * otherwise.
   */
  public static int[] getStageRewards(int tier) {
    int level = player.getLevel();
    ArrayList items = null;
    // CampaignType.current is cast to LimitCampaign, so it must hold one whenever it is set.
    if ((CampaignType.current != null) && (((LimitCampaign)CampaignType.current).getStageRewardTable() != null)) {
      StageType type = level % PlayerStats.BOSS_LEVEL == 0 ? StageType.BOSS : StageType.NORMAL;
      items = ((LimitCampaign)CampaignType.current).getStageRewardTable()[type.ordinal()][tier];
    }
    int[] reward;
    if ((items != null) && (items.size() > 0)) {
      reward = new int[items.size()];
      int idx = 0;
      Iterator it = items.iterator();
      while (it.hasNext()) {
        reward[(idx++)] = GameCanvas.parseCount((String)it.next());
      }
    }
    else if (level % PlayerStats.BOSS_LEVEL == 0)
      reward = new int[] { 1, 0, 0, 0, 0 };
    else
      reward = new int[] { 0, 0, 0 };
    return reward;
  }

  /**
   * The bracket is LV10 up to level 10, LV30 up to 30 and LVMAX beyond; returns null when there is
   * no campaign or pool table.
   */
  public static RewardItem pickRandomReward(int tier) {
    ArrayList pool = null;
    int level = player.getLevel();
    if ((CampaignType.current != null) && (((LimitCampaign)CampaignType.current).getRewardPools() != null)) {
      LevelBracket bracket = level <= 10 ? LevelBracket.LV10 : 
        level <= 30 ? LevelBracket.LV30 : LevelBracket.LVMAX;
      pool = ((LimitCampaign)CampaignType.current).getRewardPools()[bracket.ordinal()][tier];
    }
    // The random value is used directly as a list index, so it must stay below pool.size().
    return pool == null ? null : 
      (RewardItem)pool.get(GameCanvas.randomBetween(0, pool.size()));
  }

  // Runs one loading step per call; the step index is kept in loaderStep.
  public static void updateStage() throws IOException {
    // Same five steps as the result loader, except that step 0 opens the selected slot at the
    // player's level and step 1 advances the stage.
    switch (GameCanvas.loaderStep) {
    case 0:
      GameCanvas.openStage(WonderlandPanel.selectedSlot, player.getLevel());
      break;
    case 1:
      advanceStage();
      break;
    case 2:
      GameCanvas.releaseResources();
      break;
    case 3:
      if (GameCanvas.buttonImage == null) {
        GameCanvas.buttonImage = Image.createImage("/Buttons");
        GameCanvas.frameSprite = new Sprite(95, 95, -1, GameCanvas.buttonImage, true); }
      break;
    case 4:
      System.gc();
      GameCanvas.setState((byte)9);
      return;
    }
    GameCanvas.loaderStep++;
  }

  public static int getTriesLeft() {
    return GameCanvas.parseCount(triesLeft);
  }

  public static PlayerStats getPlayer() {
    return player;
  }

  public static void resetTriesLeft() {
    // The start value comes from column 10 of the configuration row picked by findFirstFlag.
    triesLeft = GameCanvas.numberText(GameCanvas.configRows[GameCanvas.findFirstFlag()][10]);
  }

  public static boolean isPlayerNull()
  {
    return player == null;
  }

  public static void spendTry() {
    triesLeft = GameCanvas.addOrSubString(triesLeft, "--");
  }

  public static int getPower()
  {
    // These four getters return 0 when no player exists, so they can be called between runs.
    return player == null ? 0 : player.getPowBonus();
  }

  public static int getSpeed()
  {
    return player == null ? 0 : player.getSpdBonus();
  }

  public static int getSkill()
  {
    return player == null ? 0 : player.getDexBonus();
  }

  public static int getLife()
  {
    return player == null ? 0 : player.getHpBonus();
  }

  // Picks distinct stat types for the upgrade slots (partial Fisher-Yates shuffle).
  public static void shuffleUpgrades()
  {
    int[] indices = new int[StatType.values().length];
    int last = indices.length - 1;
    for (int i = 0; i < indices.length; i++) {
      indices[i] = i;
    }
    for (int i = 0; i < upgradeChoices.length; i++) {
      int pick = GameCanvas.randomBetween(i, last + 1);
      upgradeChoices[i] = StatType.values()[indices[pick]];
      indices[pick] = indices[i];
    }
  }

  public static RewardItem getPendingReward()
  {
    return pendingReward;
  }

  /**
   * Any existing player is released before a fresh PlayerStats replaces it.
   */
  public static void startNewGame() {
    if (player != null) {
      player.release();
      player = null;
    }
    player = new PlayerStats();
  }
}
