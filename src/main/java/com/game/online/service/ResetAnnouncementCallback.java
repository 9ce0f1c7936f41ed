/*
 * When consulted, clears the announcement, marks it loaded and returns true.
 */
package com.game.online.service;

import me.gall.game.ErrorFilter;

final class ResetAnnouncementCallback
    implements ErrorFilter
{
    @Override
    public boolean shouldReport()
    {
        AnnouncementManager.announcement = null;
        AnnouncementManager.loaded = true;
        return true;
    }
}
