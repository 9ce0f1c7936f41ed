package com.game.online.service;

import me.gall.sgp.sdk.entity.app.LeaderBoardScore;
import me.gall.game.BackgroundTask;
import me.gall.game.Widget;

/**
 * Loads the part of a board around the player: ten scores from five places above the player's
 * (the top ten when the player has no score). listScreen.focusIndex is set to the player's row,
 * or -1; pageScreen.pageIndex to the number of places above the first row shown.
 */
final class LeaderboardPlayerTask extends BackgroundTask
{
    final String boardId;
    final Widget listScreen;
    final Widget pageScreen;

    LeaderboardPlayerTask(Widget screen, ScoreFetchCallback callback, String board, Widget list, Widget pages)
    {
        super(screen, callback);
        boardId = board;
        listScreen = list;
        pageScreen = pages;
    }

    @Override
    public void execute()
    {
        LeaderBoardHelper.leaderBoard = SgpConnection.sgpApi.getLeaderbBoardByLeaderbBoardId(boardId);
        final LeaderBoardScore own = SgpConnection.sgpApi.getLeaderBoardScoreByPlayer(boardId, PlayerSession.player);
        // Ranks count from 1. Rank 12 gives offset 6, so ranks 7 to 16 are shown and the player is
        // row 5. Ranks up to 6 give offset 0.
        final int offset = own == null ? 0 : Math.max(0, own.getRank() - 1 - 5);
        LeaderBoardHelper.leaderBoardScores = SgpConnection.sgpApi.getLeaderboardScores(boardId, offset, 10);
        listScreen.focusIndex = own == null ? -1 : own.getRank() - 1 - offset;
        pageScreen.pageIndex = offset;
    }
}
