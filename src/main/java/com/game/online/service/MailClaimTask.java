package com.game.online.service;

import me.gall.game.BackgroundTask;
import me.gall.game.GameCanvas;
import me.gall.game.MailItem;
import me.gall.game.RewardItem;
import me.gall.game.Widget;

/**
 * Claims the attachments that MailReceiveTask received for a mail: grants them to the hero, saves
 * their slots and drops the mail from the shown page. With nothing received it does nothing (the
 * receive has shown why).
 */
final class MailClaimTask extends BackgroundTask
{
    final MailItem mailToClaim;

    MailClaimTask(Widget screen, MailItem mailItem)
    {
        super(screen);
        mailToClaim = mailItem;
    }

    @Override
    public void execute()
    {
        final RewardItem[] prizes = mailToClaim.received;
        // Cleared before granting, so a second claim of the same mail grants nothing.
        mailToClaim.received = null;
        if (prizes == null)
        {
            return;
        }
        final StringBuffer names = new StringBuffer();
        for (int i = 0; i < prizes.length; i++)
        {
            // Null entries are skipped here but are still passed to refreshByItems.
            if (prizes[i] != null)
            {
                prizes[i].grant();
                // Labels are joined with ", ", as in "A, B".
                names.append(names.length() > 0 ? ", " : "").append(prizes[i].getLabel());
            }
        }
        GameCanvas.saveManager.refreshByItems(true, prizes);
        MailHelper.mailList.remove(mailToClaim);
        view.setText(Widget.MSG_NOTICE, 7618);
        view.setDetailText(names.toString());
        view.show(-1, GameCanvas.buttonSprites[0], GameCanvas.buttonSprites[1]);
    }
}
