package com.game.online.service;

import me.gall.game.ErrorFilter;

/**
 * On a failed ranking fetch, clears the board and its scores so the screen shows none, then asks
 * for the error to be reported.
 */
final class ScoreFetchCallback
    implements ErrorFilter
{
    @Override
    public boolean shouldReport()
    {
        // Both are cleared, unlike ClearScoresCallback, which keeps the board.
        LeaderBoardHelper.leaderBoard = null;
        LeaderBoardHelper.leaderBoardScores = null;
        return true;
    }
}
