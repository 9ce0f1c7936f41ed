package me.gall.game;

import java.util.Vector;

/**
 * List cell showing a count badge and a centred row of reward icons.
 */
public class RewardPanel implements com.a.a.cc.d, Refreshable
{

    Widget owner;
    Integer count;
    RewardItem items[];
    com.a.a.cc.b layout;
    int index;

    RewardPanel(com.a.a.cc.b context, Widget parent, int slot)
    {
        layout = context;
        owner = parent;
        index = slot;
    }

    @Override
    public void a(com.a.a.bi.o canvas, int x, int y, int w, int h, Vector selected, int scrollOffset, boolean hasFocus, int w1, int lines)
    {
        if(count.intValue() > 0)
        {
            GameCore.panelSprite.drawFrame(canvas, x, y, 0xe2);
            canvas.f(layout.aaq.x, layout.aaq.y, layout.aaq.w, layout.aaq.h);
            GameCore.drawNumber(canvas, 225, false, count.intValue(), x + 104, y + 15, 17);
        } else
        if(count.intValue() == 0)
            GameCore.panelSprite.drawFrame(canvas, x, y, 0xe1);
        canvas.f(layout.aaq.x, layout.aaq.y, layout.aaq.w, layout.aaq.h);
        if(com.a.a.ce.i.acc && (com.a.a.ce.i.acb == count.intValue() || count.intValue() == 0))
            GameCore.frameSprite.drawFrame(canvas, x + focusOffset[0], y + focusOffset[1], 211);
        if(items != null)
        {
            int itemCount = items.length;
            if(itemCount > 0)
            {
                // Centres icons spaced 60 apart on a 320 width. Example: 3 items give (320-120)>>1
                // = 100, so icons sit at 100, 160 and 220.
                int startX = (320 - (itemCount - 1) * 60) >> 1;
                for(int k = 0; k < itemCount; k++)
                {
                    // The clip is reapplied before each draw because the sprite helpers may change
                    // it.
                    canvas.f(layout.aaq.x, layout.aaq.y, layout.aaq.w, layout.aaq.h);
                    GameCore.panelSprite.drawFrame(canvas, startX + 60 * k, y + 65, 0xdb);
                    canvas.f(layout.aaq.x, layout.aaq.y, layout.aaq.w, layout.aaq.h);
                    GameCore.drawSprite(canvas, items[k].maxStack, items[k].iconId, startX + 60 * k, y + 65);
                    canvas.f(layout.aaq.x, layout.aaq.y, layout.aaq.w, layout.aaq.h);
                    GameCore.drawNumber(canvas, 68, false, items[k].amount.intValue(), startX + 60 * k + 29, y + 65 + 12, 24);
                }

                // Index is shifted back one when the acc flag is set, then offset by scroll.
                int position = com.a.a.ce.i.acc ? com.a.a.ce.i.acb - 1 : com.a.a.ce.i.acb;
                position += scrollOffset;
                int levelIndex = GameCore.findLevelIndex(position) - 1;
                if(scrollOffset > 0 && position % 2 == 1)
                {
                    canvas.f(layout.aaq.x, layout.aaq.y, layout.aaq.w, layout.aaq.h);
                    GameCore.cursorSprite.draw(canvas, 225, y + 5, levelIndex + 1, false);
                }
            }
        }
    }

    public void setItems(Integer integer, RewardItem rewardItems[])
    {
        items = rewardItems;
        count = integer;
    }

    @Override
    public void bd(int lvl, int n)
    {
    }

    public RewardItem[] getItems()
    {
        return items;
    }
}
