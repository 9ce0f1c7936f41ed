package com.game.online.service;

import me.gall.game.BackgroundTask;
import me.gall.game.MailItem;
import me.gall.game.RewardItem;
import me.gall.game.Widget;
import me.gall.sgp.node.exception.SgpException;
import me.gall.sgt.ext.zsd.exception.NoRewardException;
import me.gall.sgt.ext.zsd.exception.RewardedException;

/**
 * Receives a mail's attachments from the server, which hands them out once: the mail leaves the
 * mailbox with them, so a second receive of it is refused and reported as already collected. The
 * received attachments wait in MailItem.received for MailClaimTask.
 */
final class MailReceiveTask extends BackgroundTask
{
    final MailItem mailToReceive;

    MailReceiveTask(Widget screen, MailItem mailItem)
    {
        super(screen);
        mailToReceive = mailItem;
    }

    @Override
    public void execute()
    {
        final RewardItem[] prizes = mailToReceive.attachments;
        if (prizes == null || prizes.length == 0)
        {
            // A mail with no attachment is not deleted.
            throw new NoRewardException("the mail has no attachment");
        }
        try
        {
            // The delete comes before received is set, so a refused delete leaves received
            // untouched.
            SgpConnection.sgpApi.deleteMail(mailToReceive);
        }
        catch (RuntimeException e)
        {
            // Only a server refusal becomes RewardedException; other failures are rethrown as they
            // are.
            if (e.getCause() instanceof SgpException)
            {
                throw new RewardedException(e.getCause().getMessage());
            }
            throw e;
        }
        mailToReceive.received = prizes;
    }
}
