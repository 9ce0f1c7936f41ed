package com.app.lottery;

import javax.microedition.lcdui.Graphics;
import com.game.core.ui.DrawContext;

import me.gall.game.Refreshable;

/**
 * Draws a horizontal scroll thumb only while dragging.
 */
public class ScrollBarPainter extends DrawContext implements Refreshable {

    public static final int scrollBar_width = 34;

    @Override
    public void drawScrollbar(Graphics canvas) {
        if (dragging) {
            // Thumb x scales with the scroll position; with width 300, offset 50 and range 200, it
            // is 266 * 50 / 200 = 66. maxScrollX must not be zero.
            thumbOffset = (super.bounds.w - scrollBar_width)
                    * Math.abs(scrollX) / maxScrollX;
            // Clamped so the thumb stays within the bar.
            thumbOffset = Math.max(0,
                    Math.min(thumbOffset, super.bounds.w - scrollBar_width));
            LotteryScreen.lianchouFrame.drawFrame(canvas,
                    super.bounds.x + thumbOffset,
                    super.bounds.y + super.bounds.h, 2);
        }
        return;
    }
}
