/*
 * Background task that fetches the announcement of the given type into
 * AnnouncementManager.announcement. The ErrorFilter is handed to BackgroundTask.
 */
package com.game.online.service;

import me.gall.game.BackgroundTask;
import me.gall.game.ErrorFilter;
import me.gall.game.Widget;

final class LoadAnnouncementTask extends BackgroundTask
{
    final int announcementType;

    LoadAnnouncementTask(Widget screen, ErrorFilter catcher, int annType)
    {
        super(screen, catcher);
        announcementType = annType;
    }

    @Override
    public void execute()
    {
        AnnouncementManager.announcement = SgpConnection.sgpApi.getAnnouncementByType(announcementType);
    }
}
