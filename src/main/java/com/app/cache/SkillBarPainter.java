/*
 * Row widget that draws one indexed bar as layered frames of the StageRating screen's button
 * sprite, and records the touched index in the shared selectedIndex.
 */
package com.app.cache;

import javax.microedition.lcdui.Graphics;
import com.game.core.ui.DrawContext;

import java.util.Vector;

import me.gall.game.GameCanvas;
import me.gall.game.Widget;

public class SkillBarPainter implements com.game.core.ui.Widget {

    boolean pressed;
    int index;
    StageRating screen;
    /**
     * Shared by every row; stays -1 until a row is touched.
     */
    public static int selectedIndex = -1;
    Widget context;

    public SkillBarPainter(DrawContext drawContext, Widget context, int index) {

        this.screen = (StageRating) drawContext;
        this.context = context;
        this.index = index;
    }

    /**
     * Stage type 1 shifts the base frame by 29, so index 2 draws frame 31; every other type draws
     * frame index itself.
     */
    private int getBarOffset() {
        int off = 0;
        switch (WonderlandPanel.getStageData().getTypeId()) {
            case 1:
                off = 29;
                break;
            default:
                break;
        }
        return off;
    }

    @Override
    public void draw(Graphics canvas, int x, int y, int w, int h,
        Vector columns, int row, boolean selected, int percent, int flags) {
        int i = this.index;
        this.pressed = selected;
        screen.getButton().drawFrame(canvas, x, y, this.getBarOffset() + i);
        // Layers drawn: the base frame, star frame value + 18, an extra frame from value 2 upward
        // (value 3 gives 25 + 1 = 26), and unlock state + 15. Each later layer is clipped to the
        // screen bounds.
        int value = screen.countStars(i);
        canvas.setClip(screen.bounds.x, screen.bounds.y, screen.bounds.w, screen.bounds.h);
        screen.getButton().drawFrame(canvas, x, y, value + 18);
        if (value - 1 > 0) {
            canvas.setClip(screen.bounds.x, screen.bounds.y, screen.bounds.w, screen.bounds.h);
            screen.getButton().drawFrame(canvas, x, y, value - 2 + 25);
        }
        canvas.setClip(screen.bounds.x, screen.bounds.y, screen.bounds.w, screen.bounds.h);
        screen.getButton().drawFrame(canvas, x, y, screen.getUnlockState(i) + 15);
        canvas.setClip(screen.bounds.x, screen.bounds.y, screen.bounds.w, screen.bounds.h);

    }

    @Override
    public void onTouch(int x, int y) {
        // The panel handler runs before selectedIndex changes, so it still sees the previous
        // selection.
        WonderlandPanel.onTouch(GameCanvas.mainPanel.children[0]);
        selectedIndex = this.index;
    }



}
