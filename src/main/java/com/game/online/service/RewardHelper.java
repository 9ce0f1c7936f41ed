/*
 * Holds the reward distribution service, which init looks up from sgpApi, and claims period
 * rewards. claimPeriodReward fetches a period's reward. A JSON payload is loaded into a
 * RewardItem, granted, refreshed in the save and logged, a message is shown on screen, and
 * rewardPending is cleared.
 */
package com.game.online.service;

import me.gall.sgt.ext.zsd.entities.PeriodReward;
import me.gall.sgt.ext.zsd.service.RewardDistributionService;
import me.gall.game.EventLogger;
import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.RewardItem;
import me.gall.game.Widget;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardHelper
    implements Refreshable
{
    public static RewardDistributionService rewardService = null;
    public static boolean rewardPending = false;

    public static void claimPeriodReward(Widget screen, final String period)
    {
        PeriodReward preward = null;

        try
        {
            // Any Exception, including a NullPointerException when init left rewardService null,
            // returns early with rewardPending unchanged.
            preward = rewardService.getPeriodReward(period);
        }
        catch (Exception e)
        {
            return;
        }

        final String rawData = preward.getReward();
        final String message = preward.getMessage();
        // A null or empty payload skips granting. Bad JSON is printed and skipped, and the flow
        // still reaches the message and the flag.
        if (rawData != null && !rawData.equals(""))
        {
            try
            {
                JSONObject json = new JSONObject(rawData);
                RewardItem rewardItem = new RewardItem();
                rewardItem.loadFromJson(json);
                rewardItem.grant();
                GameCanvas.saveManager.refreshSlot(true, rewardItem.id.intValue());
                EventLogger.sendEvent("ONLINESHOP_REWARD");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if (message != null)
        {
            // The message shows even when granting was skipped or failed.
            screen.setText(Widget.MSG_NOTICE, 7618);
            screen.setDetailText(message);
            screen.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        }

        rewardPending = false;
    }

    public static final boolean hasReward(String period)
    {
        return rewardService.hasReward(period);
    }

    public static void init()
    {
        try
        {
            if (SgpConnection.sgpApi != null)
                rewardService = (RewardDistributionService)SgpConnection.sgpApi.getCustomService(RewardDistributionService.class);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
