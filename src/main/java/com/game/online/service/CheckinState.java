package com.game.online.service;

import java.util.TimeZone;

import me.gall.game.BackgroundTask;
import me.gall.game.GameCanvas;
import me.gall.game.GameUtil;
import me.gall.game.RewardItem;
import me.gall.game.Widget;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's state on the daily check-in board, read from the server by load. The board's
 * rewards are JSON: "max" days, the "daily" prizes of every check-in, the "streak" prizes of the
 * day, granted twice on the "double" days.
 */
public class CheckinState
{
    public static final String BOARD_ID = "checkin";

    public static int continuousCheckinCount;
    public static boolean checkedInToday;
    /** Set for a check-in that only swaps itself for checkinPendingFlag (CheckinTask mode 1). */
    public static boolean checkinBlockedFlag;
    public static boolean checkinPendingFlag;
    /**
     * Kept as text and parsed in today(); a value that is not a number makes today() throw.
     */
    public static String maxCheckinTimes = "0";
    public static RewardItem[] dailyPrizes;
    public static RewardItem[] streakPrizes;
    /**
     * Starts empty, not null, so a loop over it works before load.
     */
    public static int[] doubleDays = new int[0];
    public static boolean loaded;

    public static void load(Widget screen)
    {
        loaded = false;
        GameCanvas.actionQueue.enqueue(new BackgroundTask(screen)
        {
            public void execute()
            {
                final String playerId = PlayerSession.player.getId();
                final long last = SgpConnection.sgpApi.getLastCheckinTime(BOARD_ID, playerId);
                continuousCheckinCount = SgpConnection.sgpApi.getContinuousCheckinCount(BOARD_ID, playerId);
                // A last time of 0 means no check-in yet. Days are compared in the device's time
                // zone on the server clock.
                checkedInToday = last != 0 && day(last) == day(GameUtil.serverTime());
                final JSONObject rewards = new JSONObject(SgpConnection.sgpApi.getRewardsOfCheckInBoardId(BOARD_ID));
                maxCheckinTimes = rewards.optString("max", "0");
                dailyPrizes = readPrizes(rewards.optJSONArray("daily"));
                streakPrizes = readPrizes(rewards.optJSONArray("streak"));
                final JSONArray days = rewards.optJSONArray("double");
                // With no "double" list the array is empty, so days is only read when it exists.
                doubleDays = new int[days == null ? 0 : days.length()];
                for (int i = 0; i < doubleDays.length; i++)
                {
                    doubleDays[i] = days.getInt(i);
                }
                // Set last, so loaded stays false when any step above throws.
                loaded = true;
            }
        });
    }

    /**
     * Checks in: screen runs the task, resultScreen shows the result, checkinScreen holds the two
     * reward panels.
     */
    public static void post(Widget screen, Widget resultScreen, Widget checkinScreen)
    {
        GameCanvas.actionQueue.enqueue(new CheckinTask(screen, resultScreen, checkinScreen));
    }

    /** The streak day that today's check-in gives, or gave: a missed day starts again at 1. */
    public static int today()
    {
        if (checkedInToday)
        {
            return continuousCheckinCount;
        }
        // With max "7", a streak of 6 gives day 7 and a streak of 7 starts again at 1.
        return continuousCheckinCount + 1 > Integer.parseInt(maxCheckinTimes) ? 1 : continuousCheckinCount + 1;
    }

    static long day(long time)
    {
        // Days start at local midnight: the zone offset shifts the time before dividing by 86 400
        // 000. In UTC+8, 17:00 UTC is 01:00 local time and counts as the next day.
        return (time + TimeZone.getDefault().getOffset(time)) / (24 * 3600000L);
    }

    static RewardItem[] readPrizes(JSONArray list)
    {
        // A null list gives an empty array, never null.
        final RewardItem[] prizes = new RewardItem[list == null ? 0 : list.length()];
        for (int i = 0; i < prizes.length; i++)
        {
            prizes[i] = new RewardItem();
            prizes[i].loadFromJson(list.getJSONObject(i));
        }
        return prizes;
    }
}
