/*
 * Runs a stage-board screen from static state: openPanel fills a list view with unlocked stage
 * rows or campaign badges, the draw methods paint the background, board, summary and results
 * views, and onClick, onTouch and onSelectSlot turn input into dialogs, screen changes and queued
 * tasks. After a battle, rollDrops turns the chosen entry into experience, a currency bonus and
 * queued item drops, and resetBoard, advanceStage and distributeCounts update the progress tables
 * inside the shared StageData. selectedCard, selectedSlot and repeatCount together pick the entry
 * in getStatWeights()[card][slot][repeat] that most methods read. setStageData or openPanel must
 * run before anything that calls getStageData, and loadImages before any drawing. The seed bonus
 * used by rollDrops is whatever drawBoard last stored in seedText.
 */
package com.app.cache;

import com.app.campaign.CampaignType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.game.core.ui.ActionList;
import com.app.storage.SaveManager;
import me.gall.game.EventLogger;
import me.gall.game.GameCanvas;
import me.gall.game.GameConstants;
import me.gall.game.GameUtil;
import me.gall.game.Sprite;
import me.gall.game.TalentNode;
import me.gall.game.Widget;

import java.io.IOException;
import java.util.Vector;

/**
 * Unqualified coordinate arrays such as rowOffsets, pointCenter and rectBoardSlot are not declared
 * here, so they resolve through the implemented GameConstants interface.
 */
public class WonderlandPanel implements GameConstants
{
  /**
   * Cached images: loadImages fills each one only while it is null, and releaseAll sets them back
   * to null so the next loadImages reloads them.
   */
  static Image backgroundImage = null, boardImage = null, panelImage = null, tileImage = null;
  public static Sprite backgroundSprite = null, panelSprite = null, slotSprite = null, overlaySprite = null;
  static Sprite boardSprite = null;
  /**
   * Board whose tables every getter here reads; it is replaced whenever openPanel switches between
   * boards.
   */
  private static StageData stageData;
  /**
   * selectedCard is the stage row, selectedSlot the column (0 to 3), and repeatCount the third
   * index into getStatWeights; advanceStage treats repeatCount 2 as finishing the slot.
   */
  public static int selectedCard = 0, selectedSlot = 0, repeatCount = 0;
  /**
   * pendingShowA and pendingShowB are set by advanceStage when it unlocks a row or a slot, and
   * onTouch clears one flag per call as it shows that notice; onClick checks pendingRefresh first
   * but only acts on it after a lost battle.
   */
  private static boolean pendingRefresh = false, pendingShowA = false, pendingShowB = false;
  /**
   * Holds the clamped level offset as text; getSeedBonus parses it back into a percentage
   * adjustment.
   */
  private static String seedText = "0";
  /**
   * Outputs of rollDrops; -1 in either drop id means nothing dropped.
   */
  static int expGain = 0, bonusGain = 0, dropId = -1, bonusDropId = -1;
  /**
   * pendingDrops is a head node that holds no drop itself: entries hang from its next chain, and
   * dropCount counts them.
   */
  public static TalentNode pendingDrops;
  public static int dropCount;
  /**
   * Each row is {item id, current value, maximum}; an id below 0 ends the list in drawResults, and
   * resetBoard sets every row back to {-1, 0, 0}.
   */
  public static int[][] slotStats = new int[5][3];
  /**
   * Copy of the row's statBonuses, taken by resetBoard before a battle.
   */
  public static int[] savedCounts = new int[5];
  public static void setStageData(StageData stageDataHolder) { stageData = stageDataHolder; }
  /**
   * Builds the list view for a board and makes it the current stageData; the view is sized from
   * rowOffsets with 73-pixel rows.
   */
  public static void openPanel(Widget widget, StageData stageDataHolder) {
    setStageData(stageDataHolder);
    widget.view = new StageRating(stageDataHolder);
    widget.view.setBoundsRect(rowOffsets[0], rowOffsets[1], rowOffsets[2], rowOffsets[3]);
    widget.view.setRowHeight(73);
    ((StageRating) widget.view).setButton(backgroundSprite);
    ActionList actions = new ActionList(); actions.items = new Vector();
    // Type 2 lists only campaigns of the STARS or TIMED type; every other type lists stage rows.
    if (stageDataHolder.getTypeId() == 2) for (int i = 0; i < CampaignType.campaigns.length; ++i) {
      if (CampaignType.STARS.equals(CampaignType.campaigns[i].getType()) || CampaignType.TIMED.equals(CampaignType.campaigns[i].getType())) {
        CampaignBadge badge = new CampaignBadge(widget.view, widget, i, CampaignType.campaigns[i]);
        actions.items.addElement(badge);
      }
    }
    else {
      // Rows are added from last to first, so the model holds the highest row first; a row is
      // listed only when its first level is not -1, the value advanceStage replaces with 0 to
      // unlock it.
      for (int i = stageDataHolder.getRowCount() - 1; i >= 0; --i) {
        if (getStageData().getStatLevels()[i][0] >= 0) {
          SkillBarPainter painter = new SkillBarPainter(widget.view, widget, i);
          actions.items.addElement(painter);
        }
      }
    }
    widget.view.setViewsModel(actions);
  }
  /**
   * Draws the three board tabs, each with one frame when its type id is active and the next frame
   * otherwise; the list view is drawn between them so the side tabs lie on top of it.
   */
  public static void drawBackground(Graphics g, Widget widget) {
    GameCanvas.renderFrame(g);
    GameCanvas.panelSprite.drawFrame(g, pointCenter[0], pointCenter[1], 190);
    if (getStageData().getTypeId() == 0) backgroundSprite.drawFrame(g, rectSmallTab[0] + 10, rectSmallTab[1] + 7, 12);
    else backgroundSprite.drawFrame(g, rectSmallTab[0] + 10, rectSmallTab[1] + 7, 13);
    if (widget.view != null) widget.view.draw(g);
    if (getStageData().getTypeId() == 1) backgroundSprite.drawFrame(g, rectSideTabLeft[0] + 10, rectSideTabLeft[1] + 7, 37);
    else backgroundSprite.drawFrame(g, rectSideTabLeft[0] + 10, rectSideTabLeft[1] + 7, 38);
    if (getStageData().getTypeId() == 2) backgroundSprite.drawFrame(g, rectSideTab[0] + 10, rectSideTab[1] + 7, 34);
    else backgroundSprite.drawFrame(g, rectSideTab[0] + 10, rectSideTab[1] + 7, 35);
    panelSprite.drawAndHit(g, widget, rectBackBottomRight, rectBackBottomRight[0], rectBackBottomRight[1], 29, 1);
    panelSprite.drawAndHit(g, widget, rectBackBottomLeft, rectBackBottomLeft[0], rectBackBottomLeft[1], 24, 1);
  }
  /**
   * Draws the board for the chosen row, relative to widget.position.
   */
  public static void drawBoard(Graphics g, Widget widget) {
    int x = widget.position[0], y = widget.position[1]; boardSprite.drawFrame(g, x, y, 29);
    switch (getStageData().getTypeId()) {
    case 0:
      boardSprite.drawFrame(g, pointHeaderA[0] + x, pointHeaderA[1] + y, selectedCard + 15); break;
    case 1:
      boardSprite.drawFrame(g, pointHeaderA[0] + x, pointHeaderA[1] + y, selectedCard + 39); break;
    }
    GameCanvas.panelSprite.drawWithFrame(g, widget, rectCloseTop[0], y + rectCloseTop[1], rectCloseTop[2], rectCloseTop[3], x + pointIconCorner[0], y + pointIconCorner[1], 194, 1);
    boardSprite.drawWithFrame(g, widget, x + rectWideButton[0], y + rectWideButton[1], rectWideButton[2], rectWideButton[3], x + pointFooterA[0], pointFooterA[1] + y + 30, 27, 1);
    // Recomputes the level offset on every frame, so the bonus shown here and the one later read
    // by rollDrops follow the current selection.
    setSeedText(computeOffset());
    // Frame 45 marks a bonus of zero or more and frame 46 a negative one.
    Sprite buttons = GameCanvas.buttonSprite; int frame = getSeedBonus() >= 0 ? 45 : 46;
    buttons.drawAt(g, frame, pointFooterC[0] + x - 33, pointFooterC[1] + y + 2);
    GameCanvas.drawNumber(g, 57, false, getSeedBonus(), x + pointFooterC[0], y + pointFooterC[1], 24);
    GameCanvas.buttonSprite.drawAt(g, 201, pointFooterC[0] + x, pointFooterC[1] + y);
    // The progress marker moves 50 pixels right for each repeat already done, after the filled
    // markers drawn by the loop below.
    boardSprite.setAnchor(pointFooterD[0] + x + repeatCount * 50, pointFooterD[1] + y);
    boardSprite.drawSprite(g, 0, 0);
    for (int i = 0; i < repeatCount; ++i) boardSprite.drawFrame(g, pointFooterD[0] + x + i * 50, pointFooterD[1] + y, 2);
    // Four slot buttons 73 pixels apart; a slot below widget.slotCount uses frame 30 + 2i,
    // otherwise the next frame, so with slotCount 2 slot 2 draws frame 35.
    for (int i = 0; i < 4; ++i) {
      if (i < widget.slotCount) boardSprite.drawFrame(g, rectBoardSlot[0] + x + i * 73, rectBoardSlot[1] + y, i * 2 + 30);
      else boardSprite.drawFrame(g, rectBoardSlot[0] + x + i * 73, rectBoardSlot[1] + y, i * 2 + 30 + 1);
    }
    // The highlight sits over the column stored in buttonActions for this widget.
    boardSprite.drawFrame(g, rectBoardSlot[0] + x + GameCanvas.buttonActions[widget.index] * 73, rectBoardSlot[1] + y, 38);
    if (overlaySprite != null) overlaySprite.drawSprite(g, 0, 0);
    if (slotSprite != null) slotSprite.drawSprite(g, 0, 0);
  }
  /**
   * Summary view: the drop count is drawn with the number 32 to its right.
   */
  public static void drawSummary(Graphics g, Widget widget) {
    Widget child = widget.children[0], extra = widget.extras[0];
    GameCanvas.panelSprite.drawFrame(g, pointCenter[0], pointCenter[1], 160);
    GameCanvas.panelSprite.drawAndHit(g, widget, extra.position, 270, 63, 194, 1);
    panelSprite.drawAndHit(g, widget, child.position, 160, 370, 8, 2);
    panelSprite.drawAndHit(g, widget, child.position, 160, 370, 10, 3);
    GameCanvas.drawNumber(g, 186, false, dropCount, 155, 371, 24);
    GameCanvas.buttonSprite.drawAt(g, 99, 155, 371);
    GameCanvas.drawNumber(g, 186, false, 32, 163, 371, 20);
  }
  /**
   * Results view: shows the chosen row and slot, the win or loss banner, exp and bonus gains, the
   * drop count and the slotStats grid.
   */
  public static void drawResults(Graphics g, Widget widget) {
    GameCanvas.panelSprite.drawFrame(g, pointCenter[0], pointCenter[1], 155);
    switch (getStageData().getTypeId()) {
    case 0: boardSprite.drawFrame(g, pointTopA[0], pointTopA[1], selectedCard + 15); break;
    case 1: boardSprite.drawFrame(g, pointTopA[0], pointTopA[1], selectedCard + 39); break;
    }
    boardSprite.drawFrame(g, pointTopRight[0], pointTopRight[1], selectedSlot + 11);
    // Mode 2 shows a single action button; the other modes show two.
    if (widget.mode == 2) panelSprite.drawAndHit(g, widget, rectActionLeft, rectActionLeft[0], rectActionLeft[1], 0, 1);
    else { panelSprite.drawAndHit(g, widget, rectActionRight, rectActionRight[0], rectActionRight[1], 2, 1); panelSprite.drawAndHit(g, widget, rectActionMiddle, rectActionMiddle[0], rectActionMiddle[1], 0, 1); }
    panelSprite.drawFrame(g, pointLeftB[0], pointLeftB[1], GameCanvas.battleWon ? 17 : 18);
    panelSprite.drawFrame(g, pointLeftC[0], pointLeftC[1], 19);
    GameCanvas.drawOutlinedText(g, "exp", pointLeftC[0], pointLeftC[1], 20, 16777215, 0);
    GameCanvas.drawOutlinedText(g, "+" + expGain, pointCenterC[0], pointCenterC[1], 20, 16777215, 0);
    GameCanvas.drawOutlinedText(g, GameCanvas.stringTable[6550], pointRightB[0], pointRightB[1], 20, 16777215, 0);
    GameCanvas.drawOutlinedText(g, "+" + bonusGain, pointRightC[0], pointRightC[1], 20, 16777215, 0);
    GameCanvas.drawOutlinedText(g, "x" + dropCount, pointLowerCenter[0], pointLowerCenter[1], 20, 16777215, 0);
    GameCanvas.frameSprite.drawAndHit(g, widget, rectDialogSmall, rectDialogSmall[0], rectDialogSmall[1], 199, 1);
    // The pending-drops marker appears only after a loss with queued drops.
    if (!GameCanvas.battleWon) if (dropCount > 0) backgroundSprite.drawFrame(g, pointLowerLeft[0], pointLowerLeft[1], 14);
    // The loop stops at the first row whose id is below 0, so filled rows must be contiguous from
    // index 0; the fifth cell uses a different frame.
    for (int i = 0; i < 5; ++i) {
      if (slotStats[i][0] >= 0) {
        if (i == 4) GameCanvas.panelSprite.drawFrame(g, pointsGridFive[i][0], pointsGridFive[i][1], 213);
        else GameCanvas.panelSprite.drawFrame(g, pointsGridFive[i][0], pointsGridFive[i][1], 212);
        GameCanvas.iconSprites[GameCanvas.itemTable[slotStats[i][0]][1]].drawFrame(g, pointsGridFive[i][0] + 25, pointsGridFive[i][1] + 25, GameCanvas.itemTable[slotStats[i][0]][2]);
        // Shows only the part of the item's string before the first '-'.
        GameCanvas.drawOutlinedText(g, GameCanvas.stringTable[slotStats[i][0] + 443].split("-")[0], pointsGridFive[i][0] + 56, pointsGridFive[i][1] + 6, 20, 16777215, 16777215);
        GameCanvas.panelSprite.drawFrame(g, pointsGridFive[i][0] + 56, pointsGridFive[i][1] + 29, 157);
        // The bar width is proportional to current / maximum, e.g. width 100, current 30, maximum
        // 120 gives 25 pixels after integer division.
        g.fillRect(pointsGridFive[i][0] + 56 + 1, pointsGridFive[i][1] + 29, rectNarrowBar[2] * slotStats[i][1] / slotStats[i][2], rectNarrowBar[3]);
        GameCanvas.panelSprite.drawFrame(g, pointsGridFive[i][0] + 56, pointsGridFive[i][1] + 29, 158);
      } else { break; }
    }
    if (!GameCanvas.battleWon) GameCanvas.drawText(g, 6715, pointMid[0], pointMid[1], 17, 16777215, 16777215);
  }
  /**
   * Only child states 4 and 5 are set back to 0; other states are left as they are.
   */
  public static void resetUnitState(Widget widget) { Widget child = widget.children[0]; if (child.state == 4 || child.state == 5) child.state = 0; }
  /**
   * Drops the lineup arrays before moving the canvas to state 22.
   */
  public static void clearCaches(Widget widget) { GameCanvas.lineupUnits = null; GameCanvas.lineupCodes = null; GameCanvas.lineupNames = null; GameCanvas.setState((byte) 22); }
  /**
   * Handles clicks in order of priority: a pending refresh after a loss, then demo mode, and only
   * then the widget's action.
   */
  public static void onClick(Widget widget) {
    if (pendingRefresh && !GameCanvas.battleWon) {
      pendingRefresh = false;
      GameCanvas.saveManager.applySlot(true, SaveManager.EXPEDITION);
      GameCanvas.saveManager.applySlot(true, SaveManager.EXPEDITION_DUTY);
      GameCanvas.mainPanel.setText(118, 6713);
      GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    } else if (GameCanvas.demoMode) {
      GameCanvas.demoMode = false;
      GameCanvas.mainPanel.setText(118, 6641);
      GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    } else {
      switch (widget.action) {
      case 0:
        // repeatCount rises only after a win, before the confirm dialog is shown.
        if (GameCanvas.battleWon) ++repeatCount;
        GameCanvas.mainPanel.setText(152, 7143);
        GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        break;
      case 1:
        if (dropCount > 0) {
          // A win in mode 2 grants each queued drop by kind (0 an item, 1 a trigram), saves the
          // three affected slots and closes; otherwise a message is shown and the drops stay
          // queued.
          if (GameCanvas.battleWon && widget.mode == 2) {
            // Starts at next because the head node itself carries no drop.
            for (TalentNode node = pendingDrops.next; node != null; node = node.next) {
              if (node.kind == 0) GameCanvas.giveDrop(node.index, 1);
              else if (node.kind == 1) GameCanvas.giveTrigram(node.index);
            }
            GameCanvas.saveManager.applySlot(true, SaveManager.ENTITY_TRIGRAM_BAG);
            GameCanvas.saveManager.applySlot(true, SaveManager.ENTITY_MISC);
            GameCanvas.saveManager.applySlot(true, SaveManager.ENTITY_PET_CARD);
            // The list is emptied after granting, so the same drops cannot be granted again by a
            // second click.
            clearDropList(); widget.state = -1;
          } else {
            GameCanvas.mainPanel.setText(152, 7542);
            GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
          }
        } else { widget.state = -1; }
        break;
      case 2:
        GameCanvas.awaitingChoice = false;
        GameCanvas.mainPanel.open(105, 0, 0, 320, 480, true);
        GameCanvas.mainPanel.setIcon(GameCanvas.buttonSprites[3]);
        break;
      }
    }
  }
  /**
   * Each touch handles only the first matching case, so queued notices and mode transitions appear
   * one per touch.
   */
  public static void onTouch(Widget widget) {
    Widget child = widget.children[0];
    // A counter value of 1 marks a one-time notice; it is reset and saved in the OTHER slot before
    // the dialog opens.
    if (GameCanvas.counters[18] == 1) { GameCanvas.counters[18] = 0; GameCanvas.saveManager.applySlot(true, SaveManager.OTHER); GameCanvas.expeditionNoticeShown = true; child.setText(118, 6709); child.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]); }
    else if (GameCanvas.gameMode == 3) { child.setMode(123); child.refresh(); GameCanvas.gameMode = -1; }
    else if (GameCanvas.gameMode == 9) {
      if (GameCanvas.battleWon) { child.open(184, rectScreenFull[0], rectScreenFull[1], rectScreenFull[2], rectScreenFull[3], false); child.refresh(); }
      GameCanvas.gameMode = -1;
    } else if (GameCanvas.gameMode == 10) { child.open(188, rectScreenFull[0], rectScreenFull[1], rectScreenFull[2], rectScreenFull[3], false); child.refresh(); GameCanvas.gameMode = -1; }
    else if (pendingShowA) { pendingShowA = false; child.setText(118, 6710); child.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]); }
    else if (pendingShowB) { pendingShowB = false; child.setText(118, 6711); child.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]); }
    else {
      // A tapped row opens screen 122 with the column last reached in that row; the painter's
      // index is reset to -1 so one tap opens it once.
      if (widget.view != null && SkillBarPainter.selectedIndex >= 0 && widget.view.getSelectedIndex() >= 0 && widget.view.getSelectedIndex() < getStageData().getRowCount()) {
        int stageIndex = SkillBarPainter.selectedIndex; SkillBarPainter.selectedIndex = -1;
        selectedCard = stageIndex; child.open(122, rectScreenFull[0], rectScreenFull[1], rectScreenFull[2], rectScreenFull[3], false);
        GameCanvas.buttonActions[child.index] = getStageData().getLevelTotals()[selectedCard];
        child.refresh();
      }
      // When the view selection is outside the row range, the method returns before the action
      // dispatch below and lastIndex stays set.
      if (widget.view != null && CampaignBadge.lastIndex >= 0) {
        if (widget.view.getSelectedIndex() < 0 || widget.view.getSelectedIndex() >= getStageData().getRowCount()) return;
        int stageIndex = CampaignBadge.lastIndex; CampaignBadge.lastIndex = -1;
        selectedCard = stageIndex;
        GameCanvas.actionQueue.enqueue(new BattleStartTask(child, child));
      }
      // Actions 0 to 3 open the manual, queue an online battle load (which needs the network), or
      // switch to the normal or duty board.
      if (widget.action == 0) { GameCanvas.textPage.openResource("/Manual_Wonderland.bin"); child.open(63, 0, 0, 0, 0, true); child.setIcon(GameCanvas.buttonSprites[3]); }
      else if (widget.action == 1) { if (!GameCanvas.isNetworkEnabled()) { GameCanvas.mainPanel.setText(118, 7559); GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]); } else { GameCanvas.actionQueue.enqueue(new BattleLoadTask(child, child)); } }
      else if (widget.action == 2) openPanel(widget, GameCanvas.normalBoard);
      else if (widget.action == 3) openPanel(widget, GameCanvas.dutyBoard);
    }
  }
  /**
   * Changing to another column rebuilds the slot sprite, but only when that column is below
   * widget.slotCount; otherwise the method returns with the selection unchanged.
   */
  public static void onSelectSlot(Widget widget) {
    if (GameCanvas.buttonActions[widget.index] >= 0 && selectedSlot != GameCanvas.buttonActions[widget.index]) { if (GameCanvas.buttonActions[widget.index] >= widget.slotCount) return; selectedSlot = GameCanvas.buttonActions[widget.index]; slotSprite = createSlotSprite(selectedSlot); slotSprite.setAnchor(pointRightA[0], pointRightA[1]); }
    // repeatCount is loaded from the row's stat level for this slot, so progress inside the slot
    // picks the weight entry that computeOffset and rollDrops use.
    if (GameCanvas.buttonActions[widget.index] >= 0) { selectedSlot = GameCanvas.buttonActions[widget.index]; repeatCount = getStageData().getStatLevels()[selectedCard][selectedSlot]; if (slotSprite == null) { slotSprite = createSlotSprite(selectedSlot); slotSprite.setAnchor(pointRightA[0], pointRightA[1]); } }
    // A non-negative action shows the confirm dialog; otherwise only the overlay and board
    // animations advance.
    if (widget.action >= 0) { GameCanvas.mainPanel.setText(152, 7143); GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]); }
    else { overlaySprite.advanceAnim(); boardSprite.advanceAnim(); }
  }
  static void onIdle(Widget widget) { }
  /**
   * Follows statWeights[card][slot][2] to a levelCounts row, its column 4 to an item, and that
   * item's column 6 plus 41 to a sprite id; an item value of 5 gives sprite 46 and image "/png9".
   */
  static Sprite createSlotSprite(int slot) {
    int categoryId = getStageData().getStatWeights()[selectedCard][slot][2], iconId = getStageData().getLevelCounts()[categoryId][4];
    int spriteId = GameCanvas.itemTable[iconId][6] + 41;
    // An IOException is ignored, so the Sprite is built with whatever tileImage already holds.
    try { tileImage = Image.createImage("/png" + (spriteId - 37)); } catch (IOException e) { }
    return new Sprite(spriteId, spriteId, 21, tileImage, true);
  }
  /**
   * Unlike createSlotSprite, the argument is the image number plus 37: spriteId 50 loads "/png13"
   * and passes 91 as the sprite's first id.
   */
  public static Sprite createSprite(int spriteId) {
    try { tileImage = Image.createImage("/png" + (spriteId - 37)); } catch (IOException e) { }
    return new Sprite(spriteId + 41, spriteId, 21, tileImage, true);
  }
  /**
   * Needs ensureDropList to have run, because a drop is inserted after pendingDrops.
   */
  public static void rollDrops(int totalExp) {
    if (GameCanvas.battleWon) {
      // Win: the entry's column 9 plus one, scaled by the seed bonus; column 9 = 19 with bonus 20
      // gives 20 * 120 / 100 = 24.
      expGain = getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][9] + 1;
      expGain = expGain * (getSeedBonus() + 100) / 100;
      bonusGain = getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][10];
      // The bonus is paid only on repeat 2, the step that finishes the slot.
      bonusGain = repeatCount == 2 ? bonusGain : 0;
      bonusGain = bonusGain * (getSeedBonus() + 100) / 100;
      int dropChance = getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][11], bonusChance = getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][18];
      // Drop chances are scaled only by a negative bonus: chance 50 with bonus -40 becomes 30; a
      // positive bonus leaves them as they are.
      if (getSeedBonus() < 0) { dropChance = dropChance * (getSeedBonus() + 100) / 100; bonusChance = bonusChance * (getSeedBonus() + 100) / 100; }
      // When neither panel list has entries, the bonus drop is certain.
      if (GameCanvas.panels[11].next == null && GameCanvas.panels[12].next == null) { bonusChance = 100; }
      if (GameCanvas.randomBetween(0, 100) < dropChance) {
        // Counts non-negative ids in columns 12 to 16; the next loop reads columns 12 onward, so
        // valid ids are assumed to come first.
        int dropTypes = 0; for (int i = 12; i <= 16; ++i) { if (getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][i] >= 0) ++dropTypes; }
        // cumulative weights; only items matching the current page or page 4 can be picked
        int[] dropIds = new int[dropTypes], weights = new int[dropTypes];
        // For example, weights 30, 0 and 20 give running totals 30, 30 and 50; an item whose
        // weight adds 0 can never be picked.
        for (int i = 0; i < dropTypes; ++i) { dropIds[i] = getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][i + 12]; weights[i] = (i > 0 ? weights[i - 1] : 0) + (GameCanvas.itemInfo[dropIds[i]][0] == GameCanvas.players[0].stats[71] - 1 || GameCanvas.itemInfo[dropIds[i]][0] == 4 ? GameCanvas.itemInfo[dropIds[i]][10] : 0); }
        int roll = GameCanvas.randomBetween(0, weights[dropTypes - 1]);
        dropId = -1;
        // Takes the first item whose running total is above the roll: a roll of 35 against 30, 30,
        // 50 picks the third id.
        for (int i = 0; i < dropTypes; ++i) { if (roll < weights[i]) { dropId = dropIds[i]; break; } }
      } else dropId = -1;
      if (GameCanvas.randomBetween(0, 100) < bonusChance) bonusDropId = getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][17];
      else bonusDropId = -1;
    } else {
      // Loss: exp is column 9 times totalExp over the sum of the slot maxima, plus one; 40 * 30 /
      // 120 + 1 gives 11 before the seed scaling. No bonus or drops are given.
      int i, totalWeight = 0;
      for (i = 0; i < 5; ++i) totalWeight += slotStats[i][2];
      expGain = getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][9] * totalExp / totalWeight + 1;
      expGain = expGain * (getSeedBonus() + 100) / 100;
      bonusGain = 0; dropId = -1; bonusDropId = -1;
    }
    // Exp and bonus are applied to unit 0 whether the battle was won or lost.
    GameCanvas.tryAdvanceUnit(0, expGain, false);
    GameCanvas.applyPayload(0, 0, bonusGain, null);
    if (dropId >= 0) {
      TalentNode node = TalentNode.acquire(); node.index = dropId;
      node.group = GameCanvas.itemInfo[dropId][35];
      // The three group codes stand for a random item: a new group is rolled and the item index is
      // looked up by column 35.
      if (node.group == 830090 || node.group == 830091 || node.group == 830092) { node.group = GameUtil.rollDropItem(); node.index = GameCanvas.indexOfValue(node.group, GameCanvas.itemInfo, 35); }
      node.text = GameCanvas.numberText(1); node.kind = 0;
      // New drops go right after the head, so the newest entry comes first in the list.
      pendingDrops.insertAfter(node); ++dropCount;
    }
  }
  public static void setSeedText(int n) { seedText = GameCanvas.numberText(n); }
  /**
   * Creates the head node only once; dropCount is reset only at that point.
   */
  public static void ensureDropList() { if (pendingDrops == null) { pendingDrops = TalentNode.acquire(); dropCount = 0; } }
  public static StageData getStageData() { return stageData; }
  // level difference to the player times five, clamped to [-95, 95]
  static int computeOffset() { int diff = (getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][2] - GameCanvas.players[0].stats[64]) * 5; return diff >= -95 ? diff > 95 ? 95 : diff : -95; }
  /**
   * Recycles the queued nodes but keeps the head for reuse.
   */
  public static void clearDropList() { if (pendingDrops != null) { pendingDrops.recycleChildren(); pendingDrops.next = null; dropCount = 0; } }
  /**
   * Charges the entry's column 3 as a negative payload; choosing another column than the one
   * recorded for the row sets the row's unlocked levels to 0 (locked -1 stays) and its bonuses to
   * zero.
   */
  public static void resetBoard() {
    GameCanvas.applyPayload(0, 0, -getStageData().getLevelCounts()[getStageData().getStatWeights()[selectedCard][selectedSlot][repeatCount]][3], null);
    if (getStageData().getLevelTotals()[selectedCard] != selectedSlot) {
      getStageData().getLevelTotals()[selectedCard] = selectedSlot;
      for (int i = 0; i < 4; ++i) { if (getStageData().getStatLevels()[selectedCard][i] != -1) getStageData().getStatLevels()[selectedCard][i] = 0; }
      for (int i = 0; i < 5; ++i) getStageData().getStatBonuses()[selectedCard][i] = 0;
    }
    // Clears slotStats for the coming results and saves the row's bonuses in savedCounts.
    for (int i = 0; i < 5; ++i) { slotStats[i][0] = -1; slotStats[i][1] = 0; slotStats[i][2] = 0; savedCounts[i] = getStageData().getStatBonuses()[selectedCard][i]; }
  }
  /**
   * Only a win changes progress: repeat 2 completes the slot, any other repeat raises the slot's
   * level by one, and the row's bonuses are zeroed either way.
   */
  public static void advanceStage() { if (GameCanvas.battleWon) {
    if (repeatCount == 2) { getStageData().getStatLevels()[selectedCard][selectedSlot] = 0;
      if (selectedCard < getStageData().getRowCount() - 1 && getStageData().getStatLevels()[selectedCard + 1][0] == -1) { getStageData().getStatLevels()[selectedCard + 1][0] = 0; pendingShowA = true; }
      // Slots run 0 to 3, so slot 3 has no next slot to unlock; unlocking also makes the new slot
      // the row's recorded column.
      if (selectedSlot < 3 && getStageData().getStatLevels()[selectedCard][selectedSlot + 1] == -1) { getStageData().getStatLevels()[selectedCard][selectedSlot + 1] = 0; getStageData().getLevelTotals()[selectedCard] = selectedSlot + 1; pendingShowB = true; }
      getStageData().getStatCaps()[selectedCard][selectedSlot]++;
      // Mission ids are offset by selectedCard * 2 from each event's index; the first count is
      // added only when the cap first reaches 1.
      if (getStageData().getTypeId() == 0) { if (getStageData().getStatCaps()[selectedCard][selectedSlot] == 1) GameCanvas.countMission(GameCanvas.bonusIds[GameCanvas.indexOfValue(720000, GameCanvas.eventTable, 0) + selectedCard * 2]); GameCanvas.countMission(GameCanvas.bonusIds[GameCanvas.indexOfValue(720010, GameCanvas.eventTable, 0) + selectedCard * 2]); EventLogger.logWonderlandMap(); }
    } else getStageData().getStatLevels()[selectedCard][selectedSlot]++;
    for (int i = 0; i < 5; ++i) getStageData().getStatBonuses()[selectedCard][i] = 0;
  } }
  /**
   * Uses the first reply unit whose column 11 lies in 20 to 29, then its five following
   * after-units; each bonus becomes maximum minus current, and the return value is the change in
   * their sum, e.g. a sum of 10 falling to 5 returns -5.
   */
  public static int distributeCounts() { int before = 0; int j, after, row = -1; for (j = 0; j < GameCanvas.replyUnits.length; ++j) { if (GameCanvas.replyUnits[j][11] / 10 - 1 == 1) { row = j; break; } }
    after = 0; for (j = 0; j < 5; ++j) { before += getStageData().getStatBonuses()[selectedCard][j]; slotStats[j][1] = GameCanvas.afterUnits[row + j][8]; getStageData().getStatBonuses()[selectedCard][j] = slotStats[j][2] - slotStats[j][1]; after += getStageData().getStatBonuses()[selectedCard][j]; } return after - before;
  }
  /**
   * The panel sprite belongs to GameCanvas, so it is only dropped here and not released.
   */
  public static void releaseAll() { if (backgroundImage != null) { backgroundImage = null; backgroundSprite.release(); backgroundSprite = null; } if (boardImage != null) { boardImage = null; boardSprite.release(); boardSprite = null; } if (panelImage != null) { panelImage = null; panelSprite = null; } if (tileImage != null) tileImage = null; if (slotSprite != null) { slotSprite.release(); slotSprite = null; } overlaySprite = null; }
  /**
   * Each image is loaded only while null, so repeated calls are cheap; an IOException reaches the
   * caller.
   */
  public static void loadImages() throws IOException {
    if (backgroundImage == null) { backgroundImage = Image.createImage("/Wonderland"); backgroundSprite = new Sprite(108, 108, -1, backgroundImage, true); }
    if (boardImage == null) { boardImage = Image.createImage("/zz_bj"); boardSprite = new Sprite(109, 109, 0, boardImage, true); }
    if (panelImage == null) { panelImage = GameCanvas.wonderlandImage; panelSprite = GameCanvas.wonderlandSprite; }
  }
  /**
   * Parses seedText back into a number, the percentage that rollDrops adds to 100.
   */
  public static int getSeedBonus() { return GameCanvas.parseCount(seedText); }
}
