package com.game.online.service;

import me.gall.sgp.sdk.entity.app.Announcement;
import me.gall.game.BackgroundTask;
import me.gall.game.GameCanvas;
import me.gall.game.Widget;

/**
 * Holds the announcement of the announcement screen. load queues the fetch; loaded turns true when
 * it has ended, leaving announcement null when the server has none or the fetch failed.
 */
public class AnnouncementManager
{
    public static final int TYPE_NOTICE = 0;

    public static Announcement announcement;
    public static boolean loaded;

    public static void load(final Widget screen, int type)
    {
        // Cleared before queuing, so an earlier announcement is not shown while the new fetch
        // runs.
        announcement = null;
        loaded = false;
        GameCanvas.actionQueue.enqueue(new LoadAnnouncementTask(screen, new ResetAnnouncementCallback(), type));
        // Tasks run one after another, so this marks the end of the fetch whatever its outcome.
        GameCanvas.actionQueue.enqueue(new BackgroundTask(screen)
        {
            public void execute()
            {
                loaded = true;
            }
        });
    }
}
