/*
 * Background task that refreshes the current boss campaign's hit points from the server and then
 * decides whether a boss attack may begin. CampaignType.current must be a BossCampaign, and
 * PlayerSession.player must be set. A defeated boss, a deadline still ahead, or attacks used up
 * each end on a main-panel message. Otherwise the game switches to mode 10 and state 23 and logs
 * an event.
 */
package com.app.cache;

import com.app.campaign.CampaignType;
import com.app.game.campaign.BossCampaign;
import com.game.online.service.PlayerSession;
import com.game.online.service.SgpConnection;

import me.gall.sgp.node.exception.SgpException;
import me.gall.game.BackgroundTask;
import me.gall.game.EventLogger;
import me.gall.game.GameCanvas;
import me.gall.game.GameUtil;
import me.gall.game.Widget;

final class BossAttackTask extends BackgroundTask {

    BossAttackTask(Widget view) {
        super(view);
    }

    @Override
    public void execute() {
        // Errors not caused by SgpException go on to the task's own error message, and the
        // attack stops.
        try {
            ((BossCampaign) CampaignType.current).applyResult(CampaignType.fetchBossHp(((BossCampaign) CampaignType.current).getBoss().getId(), PlayerSession.player.getId()));
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getCause() instanceof SgpException) {
                SgpConnection.errorMessage = ex.getCause().getMessage();
                GameCanvas.mainPanel.setText(118, 7594);
                GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
                return;
            }
            // Other exceptions are rethrown, so the checks below only run after applyResult has
            // succeeded.
            throw (RuntimeException) ex;
        }

        if (((BossCampaign) CampaignType.current).getBossHp() <= 0) {
            GameCanvas.mainPanel.setText(118, 7599);
            GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        } else if (ResultScreen.getDeadline() - GameUtil.serverTime() > 0L) {
            if (!GameCanvas.anyFlagSet()) {
                GameCanvas.mainPanel.setText(152, 7602);
                GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            }

            // Compares column 11 of the first flagged stage against the extra attacks used today
            // (multiVipBossNum); zero or less counts as exhausted.
            if (GameCanvas.stageTable[GameCanvas.findFirstFlag()][11] - GameCanvas.parseCount(GameCanvas.multiVipBossNum) <= 0) {
                // Example: column 11 holding 3 with multiVipBossNum parsed as 3 gives 0, so this
                // branch runs; hasNextLevel then picks between the notice panel and the message.
                if (!GameCanvas.hasNextLevel(GameCanvas.findFirstFlag())) {
                    GameCanvas.noticeTextId = 115;
                    GameCanvas.mainPanel.open(100, 0, 0, 0, 0, true);
                    GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
                } else {
                    GameCanvas.mainPanel.setText(152, 7602);
                    GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
                }
            } else {
                GameCanvas.mainPanel.setText(152, 7595);
                GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            }
        } else {
            // Reached only when the boss has hit points left and the deadline is at or before
            // server time.
            GameCanvas.gameMode = 10;
            GameCanvas.setState((byte) 23);
            EventLogger.sendEvent("Attack_boss");
        }
    }

}
