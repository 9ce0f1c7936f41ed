/*
 * Background task that passes one MailItem to sgpApi.readMail when run and changes no local state.
 */
package com.game.online.service;

import me.gall.game.BackgroundTask;
import me.gall.game.MailItem;
import me.gall.game.Widget;

final class ReadMailTask extends BackgroundTask
{
    final MailItem mailToRead;

    ReadMailTask(Widget screen, MailItem mailItem)
    {
        super(screen);
        this.mailToRead = mailItem;
    }

    @Override
    public void execute()
    {
        SgpConnection.sgpApi.readMail(this.mailToRead);
    }
}
