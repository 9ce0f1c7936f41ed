/*
 * Background task that moves the mailbox page by action ('-' back, '+' forward, '0' reload),
 * fetches five mails of that page for mailboxType 0 or 1, and rebuilds MailHelper.mailList. An
 * empty page after a move shows a notice on feedbackScreen and undoes the index change. An empty
 * reload clears the list. For mailbox 0, hasMail follows whether the page had mail.
 */
package com.game.online.service;

import java.util.ArrayList;

import me.gall.sgp.sdk.entity.app.Mail;
import me.gall.game.BackgroundTask;
import me.gall.game.GameCanvas;
import me.gall.game.MailItem;
import me.gall.game.Widget;

final class MailFetchTask extends BackgroundTask
{
    final char action;
    final Widget pageScreen;
    final Widget feedbackScreen;

    MailFetchTask(Widget screen, char code, Widget pages, Widget feedback)
    {
        super(screen);
        action = code;
        pageScreen = pages;
        feedbackScreen = feedback;
    }

    @Override
    public void execute()
    {
        Mail[] mail = null;

        // The index changes before the fetch and is undone below if the page comes back empty.
        // From page 2, '+' asks for page 3, and if that page is empty notice 7561 shows and the
        // index returns to 2.
        if (action == '-')
        {
            pageScreen.pageIndex--;
        }
        else if (action == '+')
        {
            pageScreen.pageIndex++;
        }

        // Any other mailboxType leaves mail null.
        switch (pageScreen.mailboxType)
        {
            case 0:
                mail = SgpConnection.sgpApi.receiveMails(PlayerSession.player, pageScreen.pageIndex, 5, 0);
                break;
            case 1:
                mail = SgpConnection.sgpApi.receiveMails(PlayerSession.player, pageScreen.pageIndex, 5, 1);
                break;
        }

        if ((action == '0') && (mail == null || mail.length == 0))
        {
            MailHelper.mailList = new ArrayList(5);
            if (pageScreen.mailboxType == 0)
            {
                MailHelper.hasMail = false;
            }
        }
        else if ((action == '-') && (mail == null || mail.length == 0))
        {
            feedbackScreen.setText(Widget.MSG_NOTICE, 7560);
            feedbackScreen.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            pageScreen.pageIndex++;
        }
        else if ((action == '+') && (mail == null || mail.length == 0))
        {
            feedbackScreen.setText(Widget.MSG_NOTICE, 7561);
            feedbackScreen.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
            pageScreen.pageIndex--;
        }
        else
        {
            // The list is replaced, not appended to, so it holds only this page's mails.
            MailHelper.mailList = new ArrayList(5);
            for (final Mail temMail : mail)
            {
                MailHelper.mailList.add(MailItem.fromMail(temMail));
            }
            if (pageScreen.mailboxType == 0)
            {
                MailHelper.hasMail = true;
            }
        }
    }
}
