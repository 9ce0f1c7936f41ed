/*
 * Animates a widget's framed panel between the widget's bounds and a target rectangle, using
 * instances from a ten-slot pool. obtain or obtainAnchored fills a pooled panel from the widget.
 * advanceAnim counts frames up to duration. drawSprite interpolates the rectangle for the current
 * frame and tiles the frame around it. restartFrame resets the panel and pushes it back onto the
 * pool. initPool has to run before the first obtain.
 */
package me.gall.game;

class PanelSprite extends Sprite {
   /**
    * Stack of idle panels; poolIndex is its top, and it reaches -1 when all ten are out.
    */
   private static PanelSprite[] pool;
   private static int poolIndex;
   int[] frameStyle;
   int[] bounds;
   int[] targetBounds;
   javax.microedition.lcdui.Image fillImage;
   int duration;
   private boolean reverse;

   private PanelSprite() {
      this.frameStyle = new int[5];
      this.bounds = new int[4];
      this.targetBounds = new int[4];
   }

   /**
    * The panel shares the widget's frameStyle and position arrays without copying them. A positive
    * duration plays from the target to the widget's bounds, and a negative one plays from the
    * bounds to the target. Either way the magnitude is the frame count.
    */
   static PanelSprite obtain(Widget widget, int duration, int targetX, int targetY, int targetWidth, int targetHeight) {
      PanelSprite panel = takePooled();
      panel.frameStyle = widget.frameStyle;
      panel.bounds = widget.position;
      panel.fillImage = widget.fillImage;
      if(duration > 0) {
         panel.reverse = true;
         panel.duration = duration;
      } else {
         panel.reverse = false;
         panel.duration = -duration;
      }

      panel.targetBounds[0] = targetX;
      panel.targetBounds[1] = targetY;
      panel.targetBounds[2] = targetWidth;
      panel.targetBounds[3] = targetHeight;
      return panel;
   }

   static PanelSprite obtainAnchored(Widget widget, int duration, int anchor) {
      // The zero target leaves width and height at 0 unless the anchor keeps one. Anchors 0 to 4
      // collapse to a corner or the centre; 5, 7 and 9 to a full-height line at left, right or
      // middle; 6, 8 and 10 to a full-width line at top, bottom or middle. Anchor 11 goes to the
      // release point and any other value to (0,0). For bounds (10,20,100,60), anchor 4 gives
      // (60,50).
      PanelSprite panel = obtain(widget, duration, 0, 0, 0, 0);
      switch(anchor) {
      case 0:
         panel.targetBounds[0] = panel.bounds[0];
         panel.targetBounds[1] = panel.bounds[1];
         break;
      case 1:
         panel.targetBounds[0] = panel.bounds[0] + panel.bounds[2];
         panel.targetBounds[1] = panel.bounds[1];
         break;
      case 2:
         panel.targetBounds[0] = panel.bounds[0];
         panel.targetBounds[1] = panel.bounds[1] + panel.bounds[3];
         break;
      case 3:
         panel.targetBounds[0] = panel.bounds[0] + panel.bounds[2];
         panel.targetBounds[1] = panel.bounds[1] + panel.bounds[3];
         break;
      case 4:
         panel.targetBounds[0] = panel.bounds[0] + (panel.bounds[2] >> 1);
         panel.targetBounds[1] = panel.bounds[1] + (panel.bounds[3] >> 1);
         break;
      case 5:
         panel.targetBounds[0] = panel.bounds[0];
         panel.targetBounds[1] = panel.bounds[1];
         panel.targetBounds[3] = panel.bounds[3];
         break;
      case 6:
         panel.targetBounds[0] = panel.bounds[0];
         panel.targetBounds[1] = panel.bounds[1];
         panel.targetBounds[2] = panel.bounds[2];
         break;
      case 7:
         panel.targetBounds[0] = panel.bounds[0] + panel.bounds[2];
         panel.targetBounds[1] = panel.bounds[1];
         panel.targetBounds[3] = panel.bounds[3];
         break;
      case 8:
         panel.targetBounds[0] = panel.bounds[0];
         panel.targetBounds[1] = panel.bounds[1] + panel.bounds[3];
         panel.targetBounds[2] = panel.bounds[2];
         break;
      case 9:
         panel.targetBounds[0] = panel.bounds[0] + (panel.bounds[2] >> 1);
         panel.targetBounds[1] = panel.bounds[1];
         panel.targetBounds[3] = panel.bounds[3];
         break;
      case 10:
         panel.targetBounds[0] = panel.bounds[0];
         panel.targetBounds[1] = panel.bounds[1] + (panel.bounds[3] >> 1);
         panel.targetBounds[2] = panel.bounds[2];
         break;
      case 11:
         panel.targetBounds[0] = GameCanvas.releaseX;
         panel.targetBounds[1] = GameCanvas.releaseY;
      }

      return panel;
   }

   static void initPool() {
      pool = new PanelSprite[10];
      poolIndex = 9;

      for(int i = 0; i < 10; ++i) {
         pool[i] = new PanelSprite();
      }

   }

   /**
    * Pops without a bounds check, so it relies on initPool having run and on fewer than ten panels
    * being out.
    */
   static PanelSprite takePooled() {
      PanelSprite panel = pool[poolIndex];
      --poolIndex;
      return panel;
   }

   /**
    * frameStyle holds the corner, horizontal-edge and vertical-edge tile indices, a fill colour
    * that skips the fill when negative, and an image-fill flag at index 4.
    */
   @Override
   public void drawSprite(javax.microedition.lcdui.Graphics g, int x, int y) {
      Sprite frame = Widget.frameSprite;
      int cornerWidth = frame.frameWidth(frameStyle[0]);
      int cornerHeight = frame.frameHeight(frameStyle[0]);
      int hEdgeWidth = frame.frameWidth(frameStyle[1]);
      int hEdgeHeight = frame.frameHeight(frameStyle[1]);
      int vEdgeWidth = frame.frameWidth(frameStyle[2]);
      int vEdgeHeight = frame.frameHeight(frameStyle[2]);
      int top;
      int height;
      int left;
      int width;
      // interpolate between bounds and targetBounds over the animation
      if (!reverse) {
         // Multiplying before dividing keeps integer precision: with bounds left 100, target 0,
         // duration 10 and frameIndex 4, left is 100 - 100*4/10 = 60, and it reaches the target at
         // frameIndex 10.
         left = bounds[0] - (bounds[0] - targetBounds[0]) * frameIndex / duration;
         top = bounds[1] - (bounds[1] - targetBounds[1]) * frameIndex / duration;
         width = bounds[2] - (bounds[2] - targetBounds[2]) * frameIndex / duration;
         height = bounds[3] - (bounds[3] - targetBounds[3]) * frameIndex / duration;
      } else {
         left = targetBounds[0] + (bounds[0] - targetBounds[0]) * frameIndex / duration;
         top = targetBounds[1] + (bounds[1] - targetBounds[1]) * frameIndex / duration;
         width = targetBounds[2] + (bounds[2] - targetBounds[2]) * frameIndex / duration;
         height = targetBounds[3] + (bounds[3] - targetBounds[3]) * frameIndex / duration;
      }
      g.setClip(left, top, width, height);
      int innerX = left + vEdgeWidth;
      int innerY = top + hEdgeHeight;
      int innerWidth = width - (vEdgeWidth << 1);
      int innerHeight = height - (hEdgeHeight << 1);
      if (frameStyle[3] >= 0) {
         if (frameStyle[4] == 1) {
            g.drawImage(fillImage, innerX, innerY, 0);
         } else {
            g.setColor(frameStyle[3]);
            g.fillRect(innerX, innerY, innerWidth, innerHeight);
         }
      }
      int right = width + left - cornerWidth;
      int edgeX;
      // Edge tiles step across from the left corner, and a leftover gap gets one more tile placed
      // flush against the right corner. With left 0, width 50, corner 8 and tile width 10, right
      // is 42. The loop draws at 8, 18 and 28, and the extra tile goes at 32.
      for (edgeX = left + cornerWidth; edgeX < right - hEdgeWidth; edgeX += hEdgeWidth) {
         frame.drawTile(g, frameStyle[1], edgeX, top, 0);
         frame.drawTile(g, frameStyle[1], edgeX, innerY + innerHeight, 3);
      }
      if (edgeX < right) {
         frame.drawTile(g, frameStyle[1], right - hEdgeWidth, top, 0);
         frame.drawTile(g, frameStyle[1], right - hEdgeWidth, innerY + innerHeight, 3);
      }
      int bottom = top + height - cornerHeight;
      int edgeY;
      for (edgeY = top + cornerHeight; edgeY < bottom - vEdgeHeight; edgeY += vEdgeHeight) {
         frame.drawTile(g, frameStyle[2], left, edgeY, 0);
         frame.drawTile(g, frameStyle[2], innerX + innerWidth, edgeY, 2);
      }
      if (edgeY < bottom) {
         frame.drawTile(g, frameStyle[2], left, bottom - vEdgeHeight, 0);
         frame.drawTile(g, frameStyle[2], innerX + innerWidth, bottom - vEdgeHeight, 2);
      }
      // Corners go last so they cover the ends of the edge tiles.
      frame.drawTile(g, frameStyle[0], left, top, 0);
      frame.drawTile(g, frameStyle[0], right, top, 2);
      frame.drawTile(g, frameStyle[0], left, bottom, 1);
      frame.drawTile(g, frameStyle[0], right, bottom, 3);
   }

   /**
    * Puts the panel back on top of the pool stack, so each obtain pairs with one restartFrame
    * call.
    */
   @Override
   public void restartFrame() {
      this.frameIndex = 0;
      this.finished = false;
      this.fillImage = null;
      this.duration = 0;
      ++poolIndex;
      pool[poolIndex] = this;
   }

   @Override
   public void advanceAnim() {
      // The sound plays once, on the first advance.
      if(this.frameIndex == 0) {
         GameCanvas.playSoundIfEnabled(GameCanvas.findSound(2903));
      }

      ++this.frameIndex;
      if(this.frameIndex >= this.duration) {
         this.finished = true;
      }

   }
}
