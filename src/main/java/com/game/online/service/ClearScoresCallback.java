package com.game.online.service;

import me.gall.game.ErrorFilter;

/**
 * On a failed submit and fetch of the top scores, clears the shown scores and asks for the error
 * to be reported. The unsent score stays cached for a later submit.
 */
final class ClearScoresCallback
    implements ErrorFilter
{
    @Override
    public boolean shouldReport()
    {
        // Only the scores are cleared; the board is kept.
        LeaderBoardHelper.leaderBoardScores = null;
        return true;
    }
}
