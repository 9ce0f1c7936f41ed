package com.game.online.service;

import me.gall.game.BackgroundTask;
import me.gall.game.GameCanvas;
import me.gall.game.MailItem;
import me.gall.game.RewardItem;
import me.gall.game.Widget;
import me.gall.sgp.node.exception.SgpException;
import me.gall.sgt.ext.zsd.exception.NoRewardException;
import me.gall.sgt.ext.zsd.exception.RewardedException;

/**
 * Takes a mail's attachments. The server hands them out once: a claimed mail leaves the mailbox,
 * so a second claim of it is refused and reported as already collected.
 */
final class MailClaimTask extends BackgroundTask
{
    final MailItem mailToClaim;

    MailClaimTask(Widget s, MailItem mailItem)
    {
        super(s);
        mailToClaim = mailItem;
    }

    @Override
    public void execute()
    {
        final RewardItem[] prizes = mailToClaim.attachments;
        if (prizes == null || prizes.length == 0)
        {
            throw new NoRewardException("the mail has no attachment");
        }
        try
        {
            SgpConnection.sgpApi.deleteMail(mailToClaim);
        }
        catch (RuntimeException e)
        {
            if (e.getCause() instanceof SgpException)
            {
                throw new RewardedException(e.getCause().getMessage());
            }
            throw e;
        }
        final StringBuffer names = new StringBuffer();
        for (int i = 0; i < prizes.length; i++)
        {
            if (prizes[i] != null)
            {
                prizes[i].grant();
                names.append(i > 0 ? ", " : "").append(prizes[i].getLabel());
            }
        }
        GameCanvas.saveManager.refreshByItems(true, prizes);
        MailHelper.mailList.remove(mailToClaim);
        view.setText(0x76, 0x1dc2);
        view.setDetailText(names.toString());
        view.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
}
