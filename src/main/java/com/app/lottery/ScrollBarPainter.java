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
    public void paintScroll(Graphics canvas) {
        if (dragging) {
            // Thumb x scales with the scroll position; with width 300, offset 50 and range 200, it
            // is 266 * 50 / 200 = 66. scrollRange must not be zero.
            thumbX = (super.bounds.w - scrollBar_width)
                    * Math.abs(scrollOffset) / scrollRange;
            // Clamped so the thumb stays within the bar.
            thumbX = Math.max(0,
                    Math.min(thumbX, super.bounds.w - scrollBar_width));
            LotteryScreen.lianchouFrame.drawFrame(canvas,
                    super.bounds.x + thumbX,
                    super.bounds.y + super.bounds.h, 2);
        }
        return;
    }
}
