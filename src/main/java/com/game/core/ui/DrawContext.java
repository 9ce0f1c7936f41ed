/*
 * Shows a clipped, scrollable list of Widget rows, or a block of wrapped markup text, inside
 * bounds, with optional header and footer cells. update is called each frame: it reads GameCanvas
 * touch state, turns a press, drag and release into onPress, onDrag and onRelease, turns a plain
 * release inside bounds into handleTap, and then eases the scroll with stepScrollX or stepScrollY.
 * draw recomputes the scroll limit, clips to bounds and paints the header, rows or text, footer
 * and scrollbar, shifted by the current offset. Offsets run from 0 at the start down to minus the
 * limit; positive values, or values below minus the limit, are overscroll. bounds and rowHeight
 * must be set before setModel, which reads them.
 */
package com.game.core.ui;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

import me.gall.game.GameCanvas;
import me.gall.game.TextLayout;

public class DrawContext {
   public static final byte TYPE_ONE_DIMENSION = 1;
   public static final byte TYPE_TWO_DIMENSION = 2;
   public static final byte TYPE_VIEWS = 3;
   public static final byte TYPE_TEXTVIEW = 4;
   /**
    * Frames since the current press, counted in update and passed as the time to onPress, onDrag
    * and onRelease.
    */
   private int pressFrames;
   /**
    * One of the TYPE_ constants; drawItem paints rows only for TYPE_VIEWS, and drawItems paints
    * text only for TYPE_TEXTVIEW.
    */
   byte contentType;
   /**
    * Rows in the model, or wrapped text lines after setText; the scroll limits and the tap mapping
    * both use it.
    */
   int itemCount;
   String text;
   int downTime;
   protected int barWidth;
   /**
    * Scrollbar track length and thumb length; the thumb is a tenth of the track.
    */
   protected int trackLength;
   protected int thumbLength;
   int spacing;
   protected int thumbOffset;
   protected int margin;
   ListCell header;
   ListCell footer;
   int headerHeight;
   int footerHeight;
   private ActionList model;
   public Rect bounds;
   /**
    * Screen position of the selected row, updated only when that row is drawn.
    */
   public int selectedX;
   public int selectedY;
   int rowHeight;
   int colWidth;
   Point downPoint;
   Point movePoint;
   Point upPoint;
   protected int scrollY;
   protected int maxScrollY;
   protected int scrollX;
   protected int maxScrollX;
   /**
    * Distance from the press point along the scroll axis; drawItems adds it to the offset while
    * dragging, and onRelease commits it.
    */
   int dragDelta;
   /**
    * Fling speed; a tenth of it is applied and removed on each scroll step.
    */
   int flingVelocity;
   private boolean showScrollbar;
   private boolean horizontal;
   protected boolean dragging;
   protected boolean flinging;
   protected boolean scrollEnabled;
   int selectedIndex;

   public DrawContext() {
      this.downPoint = new Point(0, 0);
      this.movePoint = new Point(0, 0);
      this.upPoint = new Point(0, 0);
      this.scrollY = 0;
      this.maxScrollY = 0;
      this.scrollX = 0;
      this.maxScrollX = 0;
      this.dragDelta = 0;
      this.flingVelocity = 0;
      this.showScrollbar = true;
      this.horizontal = false;
      this.dragging = false;
      this.flinging = false;
      this.scrollEnabled = true;
      this.selectedIndex = 0;
   }

   /**
    * Works out one offset for the scroll axis, then draws the header, footer and content at that
    * offset, skipping rows that lie wholly outside bounds.
    */
   private void drawItems(Graphics g) {
      int count = this.itemCount;
      int offsetX;
      int offsetY;
      // while dragging, the pending drag distance is added to the stored scroll offset
      if (this.dragging) {
         if (this.horizontal) {
            offsetX = this.scrollX + this.dragDelta;
            offsetY = 0;
         } else {
            offsetX = 0;
            offsetY = this.scrollY + this.dragDelta;
         }
      } else if (this.horizontal) {
         offsetX = this.scrollX;
         offsetY = 0;
      } else {
         offsetX = 0;
         offsetY = this.scrollY;
      }

      g.setColor(16777215);
      if (this.header != null) {
         this.header.draw(g, this.bounds.x + offsetX, this.bounds.y + offsetY, this.bounds.w, this.header.h, this.model.columns, this.getSelectedIndex(), false, 100, 0);
      }

      // The footer follows the last row: with a header of 20, a row height of 30 and 5 rows it
      // sits at bounds.y + 20 + 150 + offset.
      if (this.footer != null) {
         this.footer
            .draw(
               g,
               this.bounds.x + offsetX,
               this.bounds.y + this.headerHeight + this.rowHeight * count + offsetY,
               this.bounds.w,
               this.footer.h,
               this.model.columns,
               this.getSelectedIndex(),
               false,
               100,
               0
            );
      }

      if (this.contentType == TYPE_TEXTVIEW) {
         TextLayout.drawMarkupText(g, this.text, this.bounds.x + offsetX, this.bounds.y + this.headerHeight + offsetY, this.bounds.w, 20);
      } else if (this.model.items.size() > 0) {
         for(int i = 0; i < count; ++i) {
            int pos;
            if (this.horizontal) {
               // Columns are laid out from bounds.x with no space kept for the header.
               pos = this.bounds.x + this.colWidth * i + offsetX;
               if (this.colWidth + pos >= this.bounds.x
                  && pos <= this.bounds.x + this.bounds.w) {
                  if (i == this.selectedIndex) {
                     this.selectedX = pos;
                     this.selectedY = this.bounds.y;
                  }

                  this.drawItem(g, i, this.bounds.x + this.colWidth * i + offsetX, this.bounds.y, i == this.selectedIndex);
               }
            } else {
               pos = this.bounds.y + this.headerHeight + this.rowHeight * i + offsetY;
               // A row is drawn if any part of it can fall inside bounds: with bounds.y 100,
               // height 200, rows of 30 and offset -50, row 0 starts at 50 and ends at 80 so it is
               // skipped, while row 1 starts at 80, reaches 110 and is drawn.
               if (this.rowHeight + pos >= this.bounds.y && pos <= this.bounds.y + this.bounds.h) {
                  if (i == this.selectedIndex) {
                     this.selectedX = this.bounds.x;
                     this.selectedY = pos;
                  }

                  this.drawItem(g, i, this.bounds.x, this.bounds.y + this.headerHeight + this.rowHeight * i + offsetY, i == this.selectedIndex);
               }
            }
         }
      }
   }

   /**
    * Only TYPE_VIEWS rows are painted; each row is cast to Widget and given the full bounds width
    * and rowHeight, even in horizontal mode.
    */
   private void drawItem(Graphics g, int index, int x, int y, boolean selected) {
      if (this.contentType == TYPE_VIEWS) {
         ((Widget)this.model.items.elementAt(index))
            .draw(g, x, y, this.bounds.w, this.rowHeight, this.model.columns, index, selected, 100, 0);
      }
   }

   // true when both rectangles are non-empty and overlap
   public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Edges that only touch count as overlapping, because the tests use <=.
      return w1 != 0 && h1 != 0 && w2 != 0 && h2 != 0 && x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
   }

   /**
    * Builds a new Rect in xywh form, unlike setBounds, which stores the caller's Rect.
    */
   public void setBoundsRect(int x, int y, int w, int h) {
      this.bounds = new Rect(x, y, w, h, "xywh");
   }

   public void draw(Graphics g) {
      if (this.horizontal) {
         this.maxScrollX = this.itemCount * this.colWidth - this.bounds.w;
      } else {
         // The limit is content length minus view length: 10 rows of 30 with a 20 header in a
         // 200-high box give 300 + 20 - 200 = 120. Only the active axis's limit is recomputed.
         this.maxScrollY = this.itemCount * this.rowHeight + this.headerHeight + this.footerHeight - this.bounds.h;
      }

      // A limit of 0 becomes 1 because drawScrollbar divides by maxScrollY.
      if (this.maxScrollY == 0) {
         this.maxScrollY = 1;
      }

      if (this.maxScrollX == 0) {
         this.maxScrollX = 1;
      }

      this.barWidth = 3;
      this.trackLength = this.bounds.bottom - this.bounds.top;
      this.thumbLength = this.trackLength / 10;
      // Drawing is clipped to bounds; afterwards the clip is reset to the fixed 320 by 480 area.
      g.setClip(this.bounds.x, this.bounds.y, this.bounds.w, this.bounds.h);
      this.drawItems(g);
      if (this.showScrollbar) {
         this.drawScrollbar(g);
      }

      g.setClip(0, 0, 320, 480);
      // Header and footer heights are taken after drawing, so a newly set cell shifts the layout
      // only from the next frame on.
      if (this.header != null) {
         this.headerHeight = this.header.h;
      }

      if (this.footer != null) {
         this.footerHeight = this.footer.h;
      }
   }

   /**
    * Starts a drag and stops any fling; time is the frame count at the press.
    */
   public void onPress(int x, int y, int time) {
      this.downPoint.setX(x);
      this.downPoint.setY(y);
      this.dragging = true;
      this.flinging = false;
      this.dragDelta = 0;
      this.flingVelocity = 0;
      this.downTime = time;
   }

   /**
    * dragDelta is measured from the press point, not from the last move, and the stored scroll
    * offset is left alone until release.
    */
   public void onDrag(int x, int y, int time) {
      if (this.dragging) {
         this.movePoint.setX(x);
         this.movePoint.setY(y);
         if (this.horizontal) {
            this.dragDelta = this.movePoint.x - this.downPoint.x;
         } else {
            this.dragDelta = this.movePoint.y - this.downPoint.y;
         }
      }
   }

   public void onRelease(int x, int y, int time) {
      if (this.dragging) {
         this.upPoint.setX(x);
         this.upPoint.setY(y);
         if (this.horizontal) {
            this.dragDelta = this.upPoint.x - this.downPoint.x;
         } else {
            this.dragDelta = this.upPoint.y - this.downPoint.y;
         }

         // a short press turns the drag into a fling
         if (time - this.downTime < 4) {
            this.flinging = true;
            // Fewer than 4 frames counts as a fling: 40 pixels in 3 frames gives a velocity of 80.
            this.flingVelocity = this.dragDelta * 2;
         }

         // The drag is committed to the stored offset, so drawItems stops adding dragDelta once
         // dragging is false.
         if (this.horizontal) {
            this.scrollX += this.dragDelta;
         } else {
            this.scrollY += this.dragDelta;
         }

         this.dragging = false;
      }
   }

   /**
    * Painted only while the list is moving. The thumb position is scaled from scrollY alone: track
    * 200, thumb 20, scrollY -60 and limit 120 give (200 - 20) * 60 / 120 = 90.
    */
   public void drawScrollbar(Graphics g) {
      if (this.scrollEnabled && (this.dragging || this.flinging)) {
         this.thumbOffset = (this.trackLength - this.thumbLength) * Math.abs(this.scrollY) / this.maxScrollY;
         g.setColor(5592405);
         g.fillRect(this.bounds.right - this.barWidth, this.bounds.top, this.barWidth, this.trackLength);
         g.setColor(12303291);
         g.fillRect(this.bounds.right - this.barWidth, this.bounds.top + this.thumbOffset, this.barWidth, this.thumbLength);
      }
   }

   /**
    * The selection is clamped after setModel has refreshed itemCount; an empty model leaves it
    * unchanged.
    */
   public void setViewsModel(ActionList list) {
      this.contentType = TYPE_VIEWS;
      this.setModel(list);
      if (this.itemCount > 0) {
         if (this.selectedIndex > this.itemCount - 1) {
            this.selectedIndex = this.itemCount - 1;
         }
      }
   }

   /**
    * Text mode uses the current font height as rowHeight, so the scroll limit becomes wrapped
    * lines times font height; GameCanvas.graphics must be ready before this call.
    */
   public void setText(String text, Rect area) {
      this.text = text;
      this.rowHeight = GameCanvas.graphics.getFont().getHeight();
      this.setBounds(area);
      this.contentType = TYPE_TEXTVIEW;
      this.itemCount = TextLayout.countWrappedLines(GameCanvas.graphics, text, area.w);
   }

   public void setHorizontal(boolean horizontal) {
      this.horizontal = horizontal;
   }

   public void setShowScrollbar(boolean showScrollbar) {
      this.showScrollbar = showScrollbar;
   }

   public void setScrollEnabled(boolean scrollEnabled) {
      this.scrollEnabled = scrollEnabled;
   }

   /**
    * Reads bounds and rowHeight, so setBounds or setBoundsRect must come first. A null model keeps
    * the old itemCount. Only scrollY is reset; scrollX keeps its value.
    */
   public void setModel(ActionList model) {
      this.model = model;
      if (this.model != null) {
         this.itemCount = this.model.items.size();
         this.maxScrollY = this.itemCount * this.rowHeight - this.bounds.h + this.headerHeight + this.footerHeight;
         this.scrollY = 0;
         this.barWidth = 3;
         this.trackLength = this.bounds.bottom - this.bounds.top;
         this.thumbLength = (this.bounds.bottom - this.bounds.top) / 10;
      }
   }

   public void setFooter(ListCell footer) {
      this.footer = footer;
   }

   public void setHeader(ListCell header) {
      this.header = header;
   }

   public void setBounds(Rect bounds) {
      this.bounds = bounds;
   }

   /**
    * Maps a release point to a row by removing bounds, header and scroll: with bounds.y 100,
    * header 20, scrollY -60 and y 175, (175 - 100 - 20 + 60) / 30 = 3.
    */
   public void handleTap(int x, int y) {
      int index;
      if (this.horizontal) {
         index = x - this.bounds.x - this.scrollX;
         index = index < 0 ? -1 : index / this.colWidth;
      } else {
         index = y - this.bounds.y - this.headerHeight - this.scrollY;
         index = index < 0 ? -1 : index / this.rowHeight;
      }

      // A row is selected and touched only when the tap lies on one; a tap above the first row
      // maps to -1. Header and footer get the touch wherever they are hit.
      if (index >= 0 && index <= this.itemCount - 1) {
         this.setSelectedIndex(index);
         if (this.model != null && this.model.items.size() > 0) {
            ((Widget)this.model.items.elementAt(index)).onTouch(x, y);
         }
      }

      // The header and footer are tested against their own x, y, w and h fields, not against the
      // position drawItems passes to their draw.
      if (this.footer != null && intersects(this.footer.x, this.footer.y, this.footer.w, this.footer.h, x, y, 1, 1)) {
         this.footer.onTouch(x, y);
      }

      if (this.header != null && intersects(this.header.x, this.header.y, this.header.w, this.header.h, x, y, 1, 1)) {
         this.header.onTouch(x, y);
      }
   }

   /**
    * Only the upper end is clamped; with no items any index becomes -1.
    */
   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
      if (this.selectedIndex > this.itemCount - 1) {
         this.selectedIndex = this.itemCount - 1;
      }
   }

   public void setRowHeight(int rowHeight) {
      this.rowHeight = rowHeight;
   }

   public void setColWidth(int colWidth) {
      this.colWidth = colWidth;
   }

   /**
    * Each column Vector loses the same index as items, which keeps them aligned; selection and
    * scroll limits stay as they are until the next draw.
    */
   public void removeItem(int index) {
      if (this.model != null) {
         for(int i = 0; i < this.model.columns.size(); ++i) {
            ((Vector)this.model.columns.elementAt(i)).removeElementAt(index);
         }

         this.model.items.removeElementAt(index);
         this.itemCount = this.model.items.size();
      }
   }

   public void setScrollY(int scrollY) {
      this.scrollY = scrollY;
   }

   public void setScrollX(int scrollX) {
      this.scrollX = scrollX;
   }

   public void update() {
      // While dragging, pressFrames counts frames for the fling test. The drag ends when
      // consumeRelease reports or the touch leaves the 5, 10, 310, 470 area.
      if (this.dragging) {
         ++this.pressFrames;
         if (GameCanvas.consumeRelease(true)) {
            this.onRelease(GameCanvas.releaseX, GameCanvas.releaseY, this.pressFrames);
         } else if (!GameCanvas.isTouchIn(5, 10, 310, 470)) {
            this.onRelease(GameCanvas.touchX, GameCanvas.touchY, this.pressFrames);
         } else {
            this.onDrag(GameCanvas.touchX, GameCanvas.touchY, this.pressFrames);
         }
      } else if (GameCanvas.isDragStart(GameCanvas.isTouchIn(this.bounds.x, this.bounds.y, this.bounds.w, this.bounds.h))) {
         this.pressFrames = 0;
         this.onPress(GameCanvas.touchX, GameCanvas.touchY, this.pressFrames);
      } else if (GameCanvas.consumeRelease(GameCanvas.isTouchIn(this.bounds.x, this.bounds.y, this.bounds.w, this.bounds.h))) {
         this.handleTap(GameCanvas.releaseX, GameCanvas.releaseY);
      }

      // Scroll easing runs every frame, whether or not a drag is in progress.
      if (this.horizontal) {
         this.stepScrollX();
      } else {
         this.stepScrollY();
      }
   }

   /**
    * Selects the first row, or -1 when the model has no items; the model must be set.
    */
   public void resetSelection() {
      this.selectedIndex = -1;
      if (this.model.items != null && this.model.items.size() > 0) {
         this.selectedIndex = 0;
      }
   }

   public int getRowHeight() {
      return this.rowHeight;
   }

   public ListCell getFooter() {
      return this.footer;
   }

   /**
    * The height is reset as well, because draw refreshes it only while a header exists.
    */
   public void clearHeader() {
      this.header = null;
      this.headerHeight = 0;
   }

   public void clearFooter() {
      this.footer = null;
      this.footerHeight = 0;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   // eases back from overscroll at either end, otherwise continues a fling
   public void stepScrollY() {
      // Positive scrollY is overscroll at the start: each frame removes a fifth, so 23 becomes 19,
      // and once a fifth rounds down to 0 the offset snaps to 0.
      if (this.scrollY > 0) {
         if (this.scrollY / 5 > 0) {
            this.scrollY -= this.scrollY / 5;
         } else {
            this.scrollY = 0;
            this.flinging = false;
         }
      }

      // Past the end, a fifth of the excess is taken back each frame until the offset snaps to
      // -maxScrollY.
      if (this.scrollY < 0 && Math.abs(this.scrollY) > this.maxScrollY) {
         if ((Math.abs(this.scrollY) - this.maxScrollY) / 5 > 0) {
            this.scrollY += (Math.abs(this.scrollY) - this.maxScrollY) / 5;
         } else {
            this.scrollY = -this.maxScrollY;
            this.flinging = false;
         }
      }

      // The fling moves the list only while scrollY is strictly inside the range: a velocity of 80
      // moves it 8 and leaves 72.
      if (this.scrollY < 0 && this.scrollY > -this.maxScrollY) {
         if (Math.abs(this.flingVelocity / 10) > 0) {
            this.scrollY += this.flingVelocity / 10;
            this.flingVelocity -= this.flingVelocity / 10;
         } else {
            this.flinging = false;
         }
      }
   }

   /**
    * Applies the same easing as stepScrollY to the horizontal offset and maxScrollX.
    */
   public void stepScrollX() {
      if (this.scrollX > 0) {
         if (this.scrollX / 5 > 0) {
            this.scrollX -= this.scrollX / 5;
         } else {
            this.scrollX = 0;
            this.flinging = false;
         }
      }

      if (this.scrollX < 0 && Math.abs(this.scrollX) > this.maxScrollX) {
         if ((Math.abs(this.scrollX) - this.maxScrollX) / 5 > 0) {
            this.scrollX += (Math.abs(this.scrollX) - this.maxScrollX) / 5;
         } else {
            this.scrollX = -this.maxScrollX;
            this.flinging = false;
         }
      }

      if (this.scrollX < 0 && this.scrollX > -this.maxScrollX) {
         if (Math.abs(this.flingVelocity / 10) > 0) {
            this.scrollX += this.flingVelocity / 10;
            this.flingVelocity -= this.flingVelocity / 10;
         } else {
            this.flinging = false;
         }
      }
   }

   public ActionList getModel() {
      return this.model;
   }
}
