/*
 * Drives the boss-campaign result screen: menu selections become actions, the panel shows the boss
 * health bar and two countdowns, and the next screen is loaded over several frames. Each step
 * casts CampaignType.current to BossCampaign, so it must hold one here. finishResult, run at
 * loader step 1, submits the damage, grants rewards on a win and sets the deadline that
 * drawResultScreen counts down to.
 */
package com.app.cache;

import com.app.game.campaign.BossCampaign;
import com.app.campaign.CampaignType;
import com.game.online.service.LeaderBoardHelper;
import com.game.online.service.PlayerSession;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.IOException;

import me.gall.game.GameCanvas;
import me.gall.game.GameConstants;
import me.gall.game.GameUtil;
import me.gall.game.RewardItem;
import me.gall.game.Sprite;
import me.gall.game.Widget;

public class ResultScreen
  implements GameConstants
{
  /**
   * Absolute server time that the lower countdown runs to; finishResult sets it 120000 past
   * GameUtil.serverTime().
   */
  private static long deadline;

  /**
   * A negative selectedIndex does nothing; 0 shows the campaign text, 1 opens the leaderboard and
   * 2 queues an attack, all using the first child widget as the overlay.
   */
  public static void handleResultAction(Widget form)
  {
    Widget overlay = form.children[0];
    if (form.selectedIndex >= 0)
      switch (form.selectedIndex)
      {
      case 0:
        GameCanvas.textPage.setText(CampaignType.current.getName() + CampaignType.current.getDescription());
        overlay.open(63, 0, 0, 0, 0, true);
        overlay.setIcon(GameCanvas.buttonSprites[3]);

        break;
      case 1:
        GameCanvas.rankingFromCampaign = true;
        overlay.open(FORM_RANKING, 0, 0, 320, 480, true);
        overlay.resetChildren();
        overlay.bindBoard(CampaignType.current.getBoardId());
        LeaderBoardHelper.loadLeaderBoardScores(GameCanvas.mainPanel, overlay, CampaignType.current.getBoardId());

        break;
      case 2:
        // Once the end time is reached, attacks are refused: endTime 5000 at serverTime 5000 gives
        // 0, so a dialog shows and nothing is queued.
        if (((BossCampaign)CampaignType.current).getEndTime() - GameUtil.serverTime() <= 0L) {
          GameCanvas.mainPanel.setText(118, 7585);
          GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
          break;
        }
        GameCanvas.actionQueue.enqueue(new BossAttackTask(overlay));
      }
  }

  public static void drawResultScreen(Graphics g, Widget form)
  {
    int baseX = form.position[0];
    int baseY = form.position[1];
    WonderlandPanel.boardSprite.drawFrame(g, baseX, baseY, 46 + CampaignType.current.getFrameOffset());

    GameCanvas.panelSprite.drawFrame(g, baseX + rectTinyIcon[0], baseY + rectTinyIcon[1], 240);
    GameCanvas.panelSprite.drawWithFrame(g, form, baseX + rectCloseTop[0], baseY + rectCloseTop[1], rectCloseTop[2], rectCloseTop[3], baseX + pointIconCorner[0], baseY + pointIconCorner[1], 194, 1);
    GameCanvas.hudLayer.drawWithFrame(g, form, baseX + rectSmallButtonB[0], baseY + rectSmallButtonB[1], rectSmallButtonB[2], rectSmallButtonB[3], baseX + rectSmallButtonB[0], baseY + rectSmallButtonB[1], 49, 1);

    WonderlandPanel.boardSprite.drawWithFrame(g, form, baseX + rectWideButton[0], baseY + rectWideButton[1], rectWideButton[2], rectWideButton[3], baseX + pointFooterA[0], baseY + pointFooterA[1] + 30, 27, 1);

    WonderlandPanel.overlaySprite.drawSprite(g, 0, 0);

    // Boss health bar, 115 pixels wide at full health
    g.fillRect(134, 305, (int)(((BossCampaign)CampaignType.current).getBossHp() * 115L / ((BossCampaign)CampaignType.current).getBoss().getHp().intValue()), 12);

    // The bar width is computed in long, so bossHp*115 cannot overflow int; with 500 of 1000 HP
    // left it is 57 pixels. Frame 3 is then drawn at the bar origin on top of the fill.
    GameCanvas.panelSprite.drawFrame(g, 134, 305, 3);
    g.setFont(fontLargeBold);
    GameCanvas.drawWrappedText(g, GameUtil.formatClock(CampaignType.current.getEndTime() - GameUtil.serverTime()), 160, 324, 17, 16777215, 16777215, 8, 0, 1);

    long delta = getDeadline() - GameUtil.serverTime();
    // A deadline already passed shows as zero instead of a negative clock.
    GameCanvas.drawWrappedText(g, GameUtil.formatClock(delta < 0L ? 0L : delta), 160, 348, 17, 16777215, 16777215, 8, 0, 1);
    g.setFont(fontSmall);
  }

  // Runs one loading step per call; the step index is kept in loaderStep.
  public static void updateResult() throws IOException {
    // Steps in order: load the boss stage, submit the result, free resources, load the button
    // sheet once, then collect garbage and switch state.
    switch (GameCanvas.loaderStep) {
    case 0:
      GameCanvas.loadBossStage(((BossCampaign)CampaignType.current).getStage());
      break;
    case 1:
      finishResult();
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
      // Returning skips the increment, so loaderStep stays at 4 after the switch to state 9.
      return;
    }
    GameCanvas.loaderStep++;
  }

  public static void finishResult()
  {
    try
    {
      // Any failure while submitting or posting the score is swallowed, so the deadline and
      // rewards below still run.
      int rank = CampaignType.submitBossDamage(((BossCampaign)CampaignType.current).getBoss().getId().intValue(), PlayerSession.player.getId(), ((BossCampaign)CampaignType.current).getDamage());

      // The board gets a tenth of the damage; damage is cleared only after both the submit and the
      // cache have read it.
      LeaderBoardHelper.cacheScoreAdd(CampaignType.current.getBoardId(), ((BossCampaign)CampaignType.current).getDamage() / 10);
      LeaderBoardHelper.flushAddScore(CampaignType.current.getBoardId());
      ((BossCampaign)CampaignType.current).setDamage(0);
      ((BossCampaign)CampaignType.current).setRank(rank);
    } catch (Throwable ignored) {
    }
    setDeadline(GameUtil.serverTime() + 120000L);
    // Rewards are granted only on a win, then refreshed together in the save manager.
    if (GameCanvas.battleWon) {
      RewardItem[] rewards = ((BossCampaign)CampaignType.current).getRewards();
      if (rewards != null) {
        for (int i = 0; i < rewards.length; i++) {
          rewards[i].grant();
        }
        GameCanvas.saveManager.refreshByItems(true, rewards);
      }
    }
  }
  
  public static long getDeadline() {
    return deadline;
  }

  public static void setDeadline(long value) {
    deadline = value;
  }
}
