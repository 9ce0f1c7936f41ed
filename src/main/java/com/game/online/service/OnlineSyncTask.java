package com.game.online.service;

import me.gall.game.GameCanvas;

/**
 * Brings the server's copy of an existing player up to date with the local hero: name, level,
 * class and VIP flag, as createPlayer sets them for a new one. Failures are printed and the old
 * player is kept.
 */
final class OnlineSyncTask
    implements Runnable
{
    public void run()
    {
        try
        {
            PlayerSession.player.setName(GameCanvas.players[0].actorName);
            PlayerSession.player.setLevel(new Integer(GameCanvas.players[0].stats[64]));
            // The class sent is one less than stats[71]: 3 is sent as "2".
            PlayerSession.player.setType(String.valueOf(GameCanvas.players[0].stats[71] - 1));
            PlayerSession.player.setVip(GameCanvas.anyFlagSet() ? new Integer(1) : new Integer(0));
            // The player is replaced only when the update returns; a failure keeps the old one.
            PlayerSession.player = SgpConnection.sgpApi.updatePlayer(PlayerSession.player);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
