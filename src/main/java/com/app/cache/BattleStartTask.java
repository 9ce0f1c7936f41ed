/*
 * Background task that starts the campaign picked in WonderlandPanel: it fetches that campaign's
 * detail, applies it to CampaignType, then opens a screen chosen by the campaign's type.
 * WonderlandPanel.selectedCard must index CampaignType.campaigns. CampaignType.current, read after
 * the fetch, decides between a failure message and opening a screen. Server and other failures end
 * on messages shown on the main panel.
 */
package com.app.cache;

import com.app.campaign.CampaignType;
import com.game.online.service.SgpConnection;
import com.app.storage.SaveManager;

import me.gall.sgp.node.exception.SgpException;
import me.gall.sgp.sdk.entity.app.CampaignDetail;
import me.gall.game.BackgroundTask;
import me.gall.game.GameCanvas;
import me.gall.game.Widget;

final class BattleStartTask extends BackgroundTask {

    final Widget owner;

    BattleStartTask(Widget view, Widget owner) {
        super(view);
        this.owner = owner;
    }

    @Override
    public void execute() {
        // Rejects a missing or empty list and an out-of-range selection, e.g. selectedCard 3 with
        // three campaigns; this message goes to the task's view rather than the main panel.
        if (CampaignType.campaigns == null || CampaignType.campaigns.length <= 0 || WonderlandPanel.selectedCard < 0 || WonderlandPanel.selectedCard >= CampaignType.campaigns.length) {
            this.view.setText(118, 7547);
            this.view.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            return;
        }



        try {
            // The detail call may throw; errors caused by SgpException stop the task, and other
            // failures clear current and fall through to the checks below.
            CampaignDetail detail = CampaignType.fetchDetail(CampaignType.campaigns[WonderlandPanel.selectedCard].getId());
            // A null detail ends the task without calling applyDetail, so current is left as it
            // was.
            if(detail==null){
                GameCanvas.mainPanel.setText(118, 7547);
                GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            return;
            }

            CampaignType.applyDetail(CampaignType.campaigns[WonderlandPanel.selectedCard], detail);
        } catch (Exception ex) {
            if (ex.getCause() instanceof SgpException) {
                SgpConnection.errorMessage = ex.getCause().getMessage();
                ex.printStackTrace();
                GameCanvas.mainPanel.setText(118, 7594);
                GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
                return;
            }

            ex.printStackTrace();
            CampaignType.current = null;
        }

        // current is read after the fetch, so it reflects whatever applyDetail set (null after a
        // failed fetch).
        if (CampaignType.current == null) {
            GameCanvas.mainPanel.setText(118, 7547);
            GameCanvas.mainPanel.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        } else if (!CampaignType.STARS.equals(CampaignType.campaigns[WonderlandPanel.selectedCard].getType())) {
            if (CampaignType.TIMED.equals(CampaignType.campaigns[WonderlandPanel.selectedCard].getType())) {
                owner.open(188, rectScreenFull[0], rectScreenFull[1], rectScreenFull[2], rectScreenFull[3], false);
                owner.refresh();
            }

        } else {
            owner.open(184, rectScreenFull[0], rectScreenFull[1], rectScreenFull[2], rectScreenFull[3], false);
            // Resets the slot choice and this owner's button action before the save slot is
            // applied.
            WonderlandPanel.selectedSlot = 0;
            GameCanvas.buttonActions[owner.index] = 0;
            // A player must exist before applySlot runs, so a new game is started when there is
            // none.
            if (StageController.isPlayerNull()) {
                StageController.startNewGame();
            }

            GameCanvas.saveManager.applySlot(true, SaveManager.OTHER);
            owner.refresh();
        }
    }
}
