package com.game.online.service;

import me.gall.game.BackgroundTask;
import me.gall.game.GameCanvas;
import me.gall.game.Widget;

/**
 * Sends the board's cached score, if any (the server keeps the player's best), then loads the top
 * ten. listScreen.focusIndex is set to the player's row among them, or -1.
 */
final class TopLeaderboardTask extends BackgroundTask
{
    final String boardId;
    final Widget listScreen;

    TopLeaderboardTask(Widget screen, ClearScoresCallback callback, String board, Widget list)
    {
        super(screen, callback);
        boardId = board;
        listScreen = list;
    }

    @Override
    public void execute()
    {
        if (LeaderBoardHelper.pendingScores != null && LeaderBoardHelper.pendingScores.containsKey(boardId))
        {
            // The cached score is dropped only after the submit returns, so a failed submit keeps
            // it for a later try.
            LeaderBoardHelper.submitScore(boardId, GameCanvas.parseCount(LeaderBoardHelper.pendingScores.get(boardId).toString()));
            LeaderBoardHelper.removePendingScore(boardId);
        }
        LeaderBoardHelper.leaderBoardScores = SgpConnection.sgpApi.getTopLeaderboardScores(boardId, 10);
        listScreen.focusIndex = -1;
        // If the player is not among the top ten, focusIndex stays -1.
        for (int i = 0; i < LeaderBoardHelper.leaderBoardScores.length; i++)
        {
            // Every score needs a player id, or equals throws.
            if (LeaderBoardHelper.leaderBoardScores[i].getPlayerId().equals(PlayerSession.player.getId()))
            {
                listScreen.focusIndex = i;
            }
        }
    }
}
