/*
 * Draws one row of the daily check-in reward list: a background frame chosen by the day count, a
 * highlight on the row for today's streak, the reward icons spread across the row with their
 * amounts, and a tier badge on some rows. setItems must supply count before draw runs, since draw
 * reads it first.
 */
package me.gall.game;

import java.util.Vector;

public class RewardPanel implements com.game.core.ui.Widget, Refreshable
{

    Widget owner;
    Integer count;
    RewardItem items[];
    com.game.core.ui.DrawContext layout;
    int index;

    RewardPanel(com.game.core.ui.DrawContext context, Widget parent, int slot)
    {
        layout = context;
        owner = parent;
        index = slot;
    }

    @Override
    public void draw(javax.microedition.lcdui.Graphics canvas, int x, int y, int w, int h, Vector columns, int row, boolean selected, int percent, int flags)
    {
        // A positive count gets frame 0xe2 with the number drawn; zero gets frame 0xe1; a negative
        // count gets no background.
        if(count.intValue() > 0)
        {
            GameCanvas.panelSprite.drawFrame(canvas, x, y, 0xe2);
            // The clip is set back to the layout bounds before each drawing call in this method.
            canvas.setClip(layout.bounds.x, layout.bounds.y, layout.bounds.w, layout.bounds.h);
            GameCanvas.drawNumber(canvas, 225, false, count.intValue(), x + 104, y + 15, 17);
        } else
        if(count.intValue() == 0)
            GameCanvas.panelSprite.drawFrame(canvas, x, y, 0xe1);
        canvas.setClip(layout.bounds.x, layout.bounds.y, layout.bounds.w, layout.bounds.h);
        // Highlighted when today is checked in and this row's count equals the streak, or when the
        // row's count is 0.
        if(com.game.online.service.CheckinState.checkedInToday && (com.game.online.service.CheckinState.continuousCheckinCount == count.intValue() || count.intValue() == 0))
            GameCanvas.frameSprite.drawFrame(canvas, x + focusOffset[0], y + focusOffset[1], 211);
        if(items != null)
        {
            int itemCount = items.length;
            if(itemCount > 0)
            {
                // Spaces icons 60 px apart, centred on a 320 px width. Example: three items give
                // (320 - 120) >> 1 = 100, so icons at x 100, 160 and 220.
                int startX = (320 - (itemCount - 1) * 60) >> 1;
                for(int k = 0; k < itemCount; k++)
                {
                    canvas.setClip(layout.bounds.x, layout.bounds.y, layout.bounds.w, layout.bounds.h);
                    GameCanvas.panelSprite.drawFrame(canvas, startX + 60 * k, y + 65, 0xdb);
                    canvas.setClip(layout.bounds.x, layout.bounds.y, layout.bounds.w, layout.bounds.h);
                    GameCanvas.drawIcon(canvas, items[k].iconSet, items[k].iconId, startX + 60 * k, y + 65);
                    canvas.setClip(layout.bounds.x, layout.bounds.y, layout.bounds.w, layout.bounds.h);
                    GameCanvas.drawNumber(canvas, 68, false, items[k].amount.intValue(), startX + 60 * k + 29, y + 65 + 12, 24);
                }

                // Index is shifted back one when checkedInToday is set, then offset by the row index.
                int position = com.game.online.service.CheckinState.checkedInToday ? com.game.online.service.CheckinState.continuousCheckinCount - 1 : com.game.online.service.CheckinState.continuousCheckinCount;
                position += row;
                int levelIndex = GameCanvas.checkinTier(position) - 1;
                // Badge only on rows after the first whose position is odd; the frame count
                // passed, levelIndex + 1, equals checkinTier(position). Example: checked in with a
                // streak of 3 gives 2, row 1 makes 3, so the badge is drawn.
                if(row > 0 && position % 2 == 1)
                {
                    canvas.setClip(layout.bounds.x, layout.bounds.y, layout.bounds.w, layout.bounds.h);
                    GameCanvas.checkinBadges.drawFramesSimple(canvas, 225, y + 5, levelIndex + 1, false);
                }
            }
        }
    }

    public void setItems(Integer dayCount, RewardItem rewardItems[])
    {
        items = rewardItems;
        count = dayCount;
    }

    @Override
    public void onTouch(int x, int y)
    {
    }

    public RewardItem[] getItems()
    {
        return items;
    }
}
