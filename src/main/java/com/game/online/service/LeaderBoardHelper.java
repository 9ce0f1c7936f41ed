/*
 * Reads and writes leaderboard scores for the current player. The load and submit calls enqueue
 * background tasks on GameCanvas.actionQueue when a routed server exists. Otherwise they clear
 * leaderBoardScores and show notice 7559. Scores not yet sent are kept in pendingScores under
 * their board id, either as a running sum through cacheScoreAdd or as a maximum through
 * cacheMaxScore. flushAddScore or flushMaxScore sends the entry and removes it. Values go in as
 * Integers and come back out through toString and GameCanvas.parseCount.
 */
package com.game.online.service;

import java.util.HashMap;

import me.gall.sgp.sdk.entity.app.LeaderBoard;
import me.gall.sgp.sdk.entity.app.LeaderBoardScore;
import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.Widget;

public class LeaderBoardHelper
    implements Refreshable
{
    public static LeaderBoard leaderBoard;
    public static LeaderBoardScore[] leaderBoardScores;
    public static HashMap pendingScores;

    /**
     * listScreen is passed twice, both as the task's screen and again later in the constructor's
     * argument list.
     */
    public static void loadLeaderBoardScores(Widget listScreen, Widget pageScreen, String boardId)
    {
        if (SgpConnection.server != null)
        {
            ScoreFetchCallback callback = new ScoreFetchCallback();
            GameCanvas.actionQueue.enqueue(new LeaderboardPlayerTask(listScreen, callback, boardId, listScreen, pageScreen));
        }
        else
        {
            leaderBoardScores = null;
            listScreen.setText(Widget.MSG_NOTICE, 7559);
            listScreen.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        }
    }

    public static void submitLeaderBoardScores(Widget screen, Widget listScreen, String boardId)
    {
        if (SgpConnection.server != null)
        {
            ClearScoresCallback callback = new ClearScoresCallback();
            // Enqueues a TopLeaderboardTask paired with a ClearScoresCallback.
            GameCanvas.actionQueue.enqueue(new TopLeaderboardTask(screen, callback, boardId, listScreen));
        }
        else
        {
            leaderBoardScores = null;
            screen.setText(Widget.MSG_NOTICE, 7559);
            screen.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
        }
    }

    /**
     * Sends the cached score only when it beats the remote score, which is read from the same
     * board. getPlayerScore returns -1 when there is no score, so any cached score of
     * 0 or more is sent then.
     */
    public static void flushMaxScore(String boardId)
    {
        if (pendingScores != null && pendingScores.containsKey(boardId))
        {
            try
            {
                int remoteScore = getPlayerScore(boardId);
                int localScore = GameCanvas.parseCount(pendingScores.get(boardId).toString());

                if (localScore > remoteScore)
                {
                    submitScore(boardId, localScore);
                }
                // The entry is dropped even when nothing was sent because the local score was not
                // higher. If reading, parsing or sending throws first, the entry stays for the
                // next flush.
                removePendingScore(boardId);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    public static void flushAddScore(String boardId)
    {
        if (pendingScores != null && pendingScores.containsKey(boardId))
        {
            try
            {
                // The whole cached sum goes in one call, and the entry is removed only after that
                // call returns. With no player, addUpScore sends nothing and the entry is still
                // removed.
                addUpScore(boardId, GameCanvas.parseCount(pendingScores.get(boardId).toString()));
                removePendingScore(boardId);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    public static void removePendingScore(String boardId)
    {
        if (pendingScores != null && pendingScores.containsKey(boardId))
        {
            pendingScores.remove(boardId);
        }
    }

    /**
     * Returns -1 both when the server has no score and when the call throws. flushMaxScore
     * therefore treats an error like an empty board.
     */
    public static int getPlayerScore(String boardId)
    {
        try
        {
            LeaderBoardScore score = SgpConnection.sgpApi.getLeaderBoardScoreByPlayer(boardId,
                    PlayerSession.player);
            if (score != null) return score.getScore();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return -1;
    }

    public static void submitScore(String boardId, int score)
    {
        if (PlayerSession.player != null)
        {
            SgpConnection.sgpApi.submitLeaderBoardScore(boardId, PlayerSession.player, score);
        }
    }

    public static void addUpScore(String boardId, int score)
    {
        if (PlayerSession.player != null)
        {
            SgpConnection.sgpApi.addUpLeaderBoardScore(boardId, PlayerSession.player, score);
        }
    }

    /**
     * Sums per board. Caching 5 and then 3 for the same board stores 8. The int addition wraps on
     * overflow.
     */
    public static void cacheScoreAdd(String boardId, int score)
    {
        if (pendingScores == null)
        {
            pendingScores = new HashMap();
            pendingScores.put(boardId, score);
        }
        else
        {
            if (pendingScores.containsKey(boardId))
            {
                pendingScores.put(boardId, GameCanvas.parseCount(
                        pendingScores.get(boardId).toString()) + score);
            }
            else
            {
                pendingScores.put(boardId, score);
            }
        }
    }

    /**
     * Keeps the larger value. With 10 cached, 7 leaves it at 10 and 12 replaces it. An equal score
     * changes nothing.
     */
    public static void cacheMaxScore(String boardId, int score)
    {
        if (pendingScores == null)
        {
            pendingScores = new HashMap();
            pendingScores.put(boardId, score);
        }
        else
        {
            if (pendingScores.containsKey(boardId))
            {
                if (score > GameCanvas.parseCount(pendingScores.get(boardId).toString()))
                {
                    pendingScores.put(boardId, score);
                }
            }
            else
            {
                pendingScores.put(boardId, score);
            }
        }
    }
}
