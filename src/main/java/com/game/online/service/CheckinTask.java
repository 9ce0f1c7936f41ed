/*
 * Runs a server check-in as a background task, updates the shared CheckinState, then grants and
 * saves the items of the first two reward panels in checkinScreen's view model and shows a notice
 * on resultScreen. The flow has two modes. When CheckinState.checkinBlockedFlag is set, that flag
 * is swapped for checkinPendingFlag, the month panel is skipped and the day panel is granted
 * plainly. Otherwise the server's count becomes continuousCheckinCount, checkedInToday is set and
 * both panels are granted. Milestone events are sent only for exact server counts.
 */
package com.game.online.service;

import com.app.storage.SaveManager;

import engine.util.Log;

import me.gall.game.BackgroundTask;
import me.gall.game.EventLogger;
import me.gall.game.GameCanvas;
import me.gall.game.RewardItem;
import me.gall.game.RewardPanel;
import me.gall.game.Widget;

/**
 * Checks in on the server and grants the items of the two reward panels. result shows the result,
 * and checkin must hold the panels as the first two rows of its view.
 */
final class CheckinTask extends BackgroundTask
{
    final Widget resultScreen;
    final Widget checkinScreen;

    CheckinTask(Widget screen, Widget result, Widget checkin)
    {
        super(screen);

        resultScreen = result;
        checkinScreen = checkin;
    }

    @Override
    public void execute()
    {
        final int daysCheckIn = SgpConnection.sgpApi.checkinByDay(PlayerSession.player.getId(), "checkin");
        Log.info("签到操作，签到了" + daysCheckIn + "天");
        // A count under 1 with no blocked flag ends here, and nothing is granted or saved. With
        // the blocked flag set, the flow goes on even when the count is 0.
        if (daysCheckIn < 1 && !CheckinState.checkinBlockedFlag)
        {
            resultScreen.setText(Widget.MSG_NOTICE, 7565);
            resultScreen.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            return;
        }

        // 0 is a normal check-in and 1 is the blocked-flag path. Later steps test only whether
        // mode is 0.
        byte mode = 0;
        if (CheckinState.checkinBlockedFlag)
        {
            CheckinState.checkinBlockedFlag = false;
            CheckinState.checkinPendingFlag = true;
            mode = 1;
        }
        else
        {
            CheckinState.continuousCheckinCount = daysCheckIn;
            CheckinState.checkedInToday = true;
        }

        GameCanvas.saveManager.applySlot(true, SaveManager.OTHER);
        // Items 0 and 1 of the model must be RewardPanels, or the casts throw ClassCastException.
        final RewardPanel monthPanel = (RewardPanel)checkinScreen.view.getModel().items.get(0);
        final RewardPanel dayPanel = (RewardPanel)checkinScreen.view.getModel().items.get(1);

        final RewardItem[] monthPrizes = monthPanel.getItems();
        // Month prizes are granted only in mode 0. A null array from getItems skips both the
        // grants and the refresh.
        if (monthPrizes != null && mode == 0)
        {
            for (int i = 0; i < monthPrizes.length; i++)
            {
                monthPrizes[i].grant();
            }
            GameCanvas.saveManager.refreshByItems(true, monthPrizes);
        }

        final RewardItem[] specifiedPrizes = dayPanel.getItems();
        if (specifiedPrizes != null)
        {
            for (int i = 0; i < specifiedPrizes.length; i++)
            {
                // In mode 1 each specified prize is granted plainly. In mode 0 it is granted with
                // 2 when isDoubleDay accepts the new consecutive count.
                if (mode != 0)
                {
                    specifiedPrizes[i].grant();
                }
                else
                {
                    if (GameCanvas.isDoubleDay(CheckinState.continuousCheckinCount))
                    {
                        specifiedPrizes[i].grant(2);
                    }
                    else
                    {
                        specifiedPrizes[i].grant();
                    }
                }
            }
            GameCanvas.saveManager.refreshByItems(true, specifiedPrizes);
        }

        
        // The server count is used in both modes. Only 3, 7, 14 and 21 send an event, so a count
        // of 8 sends none.
        switch (daysCheckIn)
        {
            case 3:
                EventLogger.sendEvent("Checkin_3_day");
                break;
            case 7:
                EventLogger.sendEvent("Checkin_7_day");
                break;
            case 14:
                EventLogger.sendEvent("Checkin_14_day");
                break;
            case 21:
                EventLogger.sendEvent("Checkin_21_day");
                break;
        }

        // maxCheckinTimes is a String that is parsed on each call, and a non-numeric value throws
        // NumberFormatException. A count at or above the maximum picks 7566 in either mode. For
        // example, with a maximum of "7" and a count of 7 the result is 7566, and with a count of
        // 5 the mode picks 7614 or 7567.
        if (daysCheckIn >= Integer.parseInt(CheckinState.maxCheckinTimes))
        {
            resultScreen.setText(Widget.MSG_NOTICE, 7566);
        }
        else
        {
            if (mode != 0)
            {
                resultScreen.setText(Widget.MSG_NOTICE, 7614);
            }
            else
            {
                resultScreen.setText(Widget.MSG_NOTICE, 7567);
            }
        }
        resultScreen.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
}
