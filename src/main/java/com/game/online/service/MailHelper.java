/*
 * Static mailbox state plus helpers that each enqueue one background task on
 * GameCanvas.actionQueue. The server work happens when the queue runs that task. mailList holds
 * the current page as MailItems and is rebuilt by MailFetchTask. hasMail is set both there and by
 * checkHasMail.
 */
package com.game.online.service;

import java.util.ArrayList;

import me.gall.sgp.sdk.entity.app.Mail;
import me.gall.game.GameCanvas;
import me.gall.game.MailItem;
import me.gall.game.Refreshable;
import me.gall.game.Widget;

public class MailHelper
    implements Refreshable
{
    public static ArrayList mailList;
    public static boolean hasMail = false;

    public static void postReadMail(Widget screen, MailItem mail)
    {
        GameCanvas.actionQueue.enqueue(new ReadMailTask(screen, mail));
    }

    public static void postMailPage(Widget screen, Widget pageScreen, char code)
    {
        // screen serves as both the task's screen and its feedback screen. pageScreen holds the page
        // index and mailbox type.
        GameCanvas.actionQueue.enqueue(new MailFetchTask(screen, code, pageScreen, screen));
    }

    public static void postMailReceive(Widget screen, MailItem mailItem)
    {
        GameCanvas.actionQueue.enqueue(new MailReceiveTask(screen, mailItem));
    }

    public static void postMailClaim(Widget screen, MailItem mailItem)
    {
        GameCanvas.actionQueue.enqueue(new MailClaimTask(screen, mailItem));
    }

    public static void checkHasMail()
    {
        // Runs on the caller and fetches page 0 of mailbox 0 with five per page. A thrown error
        // leaves the array null, so hasMail becomes false.
        Mail[] mailArr = null;

        try
        {
            mailArr = SgpConnection.sgpApi.receiveMails(PlayerSession.player, 0, 5, 0);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        if (mailArr == null || mailArr.length == 0)
        {
            hasMail = false;
        }
        else
        {
            hasMail = true;
        }
    }
}
