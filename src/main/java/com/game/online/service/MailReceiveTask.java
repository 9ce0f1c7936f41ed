package com.game.online.service;

import java.util.ArrayList;

import me.gall.sgp.sdk.entity.app.Mail;
import me.gall.game.BackgroundTask;
import me.gall.game.MailItem;
import me.gall.game.Widget;

/**
 * Receives the unread mails sent after the given one (the newest shown; null for all) and puts
 * them at the top of the shown list, which keeps five. Any new mail sets MailHelper.hasMail.
 */
final class MailReceiveTask extends BackgroundTask
{
    final MailItem newestShown;

    MailReceiveTask(Widget s, MailItem mailItem)
    {
        super(s);
        newestShown = mailItem;
    }

    @Override
    public void execute()
    {
        final Mail[] mail = SgpConnection.sgpApi.receiveUnreadMails(PlayerSession.player,
                newestShown == null ? 0 : newestShown.getSendTime());
        if (mail != null && mail.length > 0)
        {
            final ArrayList list = new ArrayList(5);
            for (int i = 0; i < mail.length && list.size() < 5; i++)
            {
                list.add(MailItem.fromMail(mail[i]));
            }
            for (int i = 0; MailHelper.mailList != null && i < MailHelper.mailList.size() && list.size() < 5; i++)
            {
                list.add(MailHelper.mailList.get(i));
            }
            MailHelper.mailList = list;
            MailHelper.hasMail = true;
        }
    }
}
