/*
 * Row widget that draws the icon of one lottery reward in a list cell, offset 40 right and 47 down
 * from the cell origin; touches are ignored.
 */
package com.app.lottery;

import javax.microedition.lcdui.Graphics;
import com.game.core.ui.Widget;

import java.util.Vector;

import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.RewardItem;

public class EntryPainter implements Widget, Refreshable {

    private static final int VIEW_OFF_X = 40;
    private static final int VIEW_OFF_Y = 47;
    private RewardItem entry;

    public EntryPainter(RewardItem entry) {
        this.entry = entry;
    }

    @Override
    public void draw(Graphics canvas, int x, int y, int w, int h,
            Vector columns, int row, boolean selected, int percent, int flags) {
       // Column 14 of the reward's itemInfo row is looked up in itemTable, with 48 passed through.
       // Columns 3 and 4 of the matching row then pick the icon.
       int index = GameCanvas.indexOfValue(GameCanvas.itemInfo[this.entry.id.intValue()][14], GameCanvas.itemTable, 48);
        GameCanvas.drawIcon(canvas, GameCanvas.itemTable[index][3], GameCanvas.itemTable[index][4], x + VIEW_OFF_X, y + VIEW_OFF_Y);

    }

    @Override
    public void onTouch(int x, int y) {
    }
}
