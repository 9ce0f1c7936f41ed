/*
 * Paints the announcement's title above its content, then sets the owner's row height to their
 * combined drawn height; touches do nothing.
 */
package me.gall.game;

import java.util.Vector;

class TitleContentPainter implements com.game.core.ui.Widget {
   public int drawnHeight;
   final Widget owner;

   TitleContentPainter(Widget owner) {
      this.owner = owner;
   }

   @Override
   public void draw(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, Vector items, int index, boolean focused, int scrollX, int scrollY) {
      this.drawnHeight = 0;
      // Anchor 17 is HCENTER|TOP, so x + 108 centres the title in 216 pixels; content uses
      // TOP|LEFT (20), one FONT_HEIGHT lower.
      this.drawnHeight += TextLayout.drawMarkupText(g, com.game.online.service.AnnouncementManager.announcement.getTitle(), x + 108, y, 216, 17);
      this.drawnHeight += TextLayout.drawMarkupText(g, com.game.online.service.AnnouncementManager.announcement.getContent(), x, y + GameConstants.FONT_HEIGHT, 216, 20);
      this.owner.view.setRowHeight(this.drawnHeight);
   }

   @Override
   public void onTouch(int x, int y) {
   }
}
