/*
 * Background task that loads the campaign list and opens it through WonderlandPanel in the owner's
 * parent, with the list sized to the campaign count. When loading leaves no campaigns, it shows a
 * message on the task's own view instead.
 */
package com.app.cache;

import com.app.campaign.CampaignType;

import me.gall.game.BackgroundTask;
import me.gall.game.GameCanvas;
import me.gall.game.Widget;

final class BattleLoadTask extends BackgroundTask {

    final Widget owner;

    BattleLoadTask(Widget view, Widget owner) {
        super(view);
        this.owner = owner;
    }

    @Override
    public void execute() {
        CampaignType.loadCampaigns();
        if (CampaignType.campaigns != null && CampaignType.campaigns.length > 0) {
            Widget parent = this.owner.parent;
            GameCanvas.campaignList.setRowCount(CampaignType.campaigns.length);
            WonderlandPanel.openPanel(parent, GameCanvas.campaignList);
        } else {
            this.view.setText(118, 7547);
            this.view.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        }
    }
}
