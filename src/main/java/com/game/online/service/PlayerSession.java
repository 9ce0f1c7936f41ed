/*
 * Keeps the current server player and the player's backups. loadPlayer picks the first player from
 * getAllPlayers whose customId equals GameCanvas.imei and creates one when none matches. The sync
 * thread starts only when a player was found. Backups are Properties text: uploadBackup writes the
 * hero fields and the save, and listBackups downloads each player's save, loads it and adds a Date
 * key formatted from the upload time.
 */
package com.game.online.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import me.gall.sgp.sdk.entity.app.Save;
import me.gall.sgp.sdk.entity.app.SgpPlayer;
import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;

public class PlayerSession
    implements Refreshable
{
    public static final String SAVE_DES_DATE = "Date";
    public static final String SAVE_DES_LEVEL = "Level";
    public static final String SAVE_DES_TYPE = "Type";
    public static final String SAVE_DES_NAME = "Name";
    public static final String SAVE_ROLE = "Role";
    public static final String SAVE_ROLE_NEW = "NewRole";

    public static SgpPlayer player;
    public static boolean backupLoaded;
    public static ArrayList backups;

    public static void createPlayer()
    {
        // The fields come from the first hero: stats[64] is sent as the level and stats[71] minus
        // 1 as the type. On any failure player becomes null. This path starts no background task.
        player = new SgpPlayer();
        player.setName(GameCanvas.players[0].actorName);
        player.setLevel(new Integer(GameCanvas.players[0].stats[64]));
        player.setType(String.valueOf(GameCanvas.players[0].stats[71] - 1));
        player.setVip(GameCanvas.anyFlagSet() ? new Integer(1) : new Integer(0));
        player.setCustomId(GameCanvas.imei);
        try
        {
            player = SgpConnection.sgpApi.createPlayer(player);
        }
        catch (Throwable t)
        {
            player = null;
            t.printStackTrace();
        }
    }

    public static void loadPlayer()
    {
        try
        {
            final SgpPlayer[] playerArr = SgpConnection.sgpApi.getAllPlayers();

            if (playerArr != null && playerArr.length > 0)
            {
                for (final SgpPlayer temPlayer : playerArr)
                {
                    if (temPlayer.getCustomId().equals(GameCanvas.imei))
                    {
                        player = temPlayer;
                        break;
                    }
                }
            }

            // player is not reset beforehand, so a player left from an earlier call stays when no
            // match is found.
            if (player == null)
            {
                createPlayer();
            }
            else
            {
                startBackgroundTask();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public static void startBackgroundTask()
    {
    	// Each call that passes this check starts a new thread.
    	if (!GameCanvas.isNetworkEnabled()) return;
    	
        new Thread(new OnlineSyncTask()).start();
    }

    public static void syncServerTime()
    {}

    public static ArrayList listBackups()
    throws Exception
    {
        // There is no try here, so any failure goes to the caller. Only players with a save are
        // added.
        SgpPlayer[] playerArr = SgpConnection.sgpApi.getAllPlayers();

        ArrayList list = new ArrayList();

        for (SgpPlayer temPlayer : playerArr)
        {
            Save temSave = SgpConnection.sgpApi.download(temPlayer);

            if (temSave != null)
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(SgpConnection.sgpApi.convertSaveToBytes(temSave.getContent()));
                Properties props = new Properties();
                props.load(bis);
                props.setProperty(SAVE_DES_DATE, new SimpleDateFormat("yyyy年MM月dd日备份").format(new Date(temSave.getLastUploadTime().longValue())));
                list.add(props);
                bis.close();
            }
        }
        return list;
    }

    /**
     * Puts this game on the server as the backup of player, in the Properties text that
     * listBackups reads: the hero's name, level and type, and the saved game under SAVE_ROLE.
     */
    public static void uploadBackup()
    throws Exception
    {
        Properties props = new Properties();
        props.setProperty(SAVE_DES_NAME, GameCanvas.players[0].actorName);
        props.setProperty(SAVE_DES_LEVEL, String.valueOf(GameCanvas.players[0].stats[64]));
        props.setProperty(SAVE_DES_TYPE, String.valueOf(GameCanvas.players[0].stats[71] - 1));
        props.setProperty(SAVE_ROLE, GameCanvas.saveManager.toString());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Even with a null comment, store writes a date comment line, which load skips.
        props.store(bos, null);
        Save save = new Save();
        save.setContent(SgpConnection.sgpApi.convertBytesToSave(bos.toByteArray()));
        SgpConnection.sgpApi.upload(player, save);
    }
}
