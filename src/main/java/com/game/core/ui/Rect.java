/*
 * Keeps a rectangle in two synced forms, x, y, w, h and left, top, right, bottom, plus its centre.
 * applyRect and parseRect fill all of these from either form, chosen by the type string "xywh" or
 * "xyxy", and record that type; setRect, copyFrom, copy and shrink all go through applyRect. An
 * unknown type prints a message and leaves the coordinates as they were, though the centre is
 * still recomputed. pending starts true and turns false once a known form is applied.
 */
package com.game.core.ui;

public class Rect {
   public int x;
   public int y;
   public int w;
   public int h;
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int centerX;
   public int centerY;
   public String type = "xywh";
   boolean pending = true;

   public Rect() {
   }

   public Rect(int x, int y, int w, int h, String type) {
      this.applyRect(x, y, w, h, type);
   }

   // "xywh" takes position and size, "xyxy" takes two corners
   private void applyRect(int x, int y, int w, int h, String type) {
      this.type = type;
      if (type.equals("xywh")) {
         this.x = x;
         this.y = y;
         this.w = w;
         this.h = h;
         this.left = x;
         this.top = y;
         this.right = x + w;
         this.bottom = y + h;
         this.pending = false;
      } else if (type.equals("xyxy")) {
         this.x = x;
         this.y = y;
         this.w = w - x;
         this.h = h - y;
         this.left = x;
         this.top = y;
         this.right = w;
         this.bottom = h;
         this.pending = false;
      } else {
         System.out.println("//构造矩形模式错误!!//");
      }

      this.centerX = this.x + this.w / 2;
      this.centerY = this.y + this.h / 2;
   }

   /**
    * Touching edges count as overlap, because the tests use <=.
    */
   public static boolean intersects(Rect first, Rect second) {
      return overlaps(first.x, first.y, first.w, first.h, second.x, second.y, second.w, second.h);
   }

   // true when both rectangles are non-empty and overlap
   public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return w1 != 0 && h1 != 0 && w2 != 0 && h2 != 0 && x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
   }

   /**
    * Splits on tabs: up to three leading fields, with the rest as the fourth, so "10\t20\t30\t40"
    * gives 10, 20, 30 and 40. Fewer tabs leave parts null, and Integer.parseInt then throws
    * NumberFormatException.
    */
   public void parseRect(String s, String type) {
      this.type = type;
      String[] parts = new String[4];

      for(int i = 0; i < 3; ++i) {
         int tab = s.indexOf("\t");
         if (tab == -1) {
            break;
         }

         parts[i] = s.substring(0, tab);
         // substring keeps the tab, and trim then removes it.
         s = s.substring(tab).trim();
      }

      parts[3] = s;
      if (type.equals("xywh")) {
         this.x = Integer.parseInt(parts[0]);
         this.y = Integer.parseInt(parts[1]);
         this.w = Integer.parseInt(parts[2]);
         this.h = Integer.parseInt(parts[3]);
         this.left = this.x;
         this.top = this.y;
         this.right = this.x + this.w;
         this.bottom = this.y + this.h;
         this.pending = false;
      } else if (type.equals("xyxy")) {
         this.left = Integer.parseInt(parts[0]);
         this.top = Integer.parseInt(parts[1]);
         this.right = Integer.parseInt(parts[2]);
         this.bottom = Integer.parseInt(parts[3]);
         this.x = this.left;
         this.y = this.top;
         this.w = this.right - this.left;
         this.h = this.bottom - this.top;
         this.pending = false;
      } else {
         System.out.println("//构造矩形模式错误!!//");
      }

      this.centerX = this.x + this.w / 2;
      this.centerY = this.y + this.h / 2;
   }

   /**
    * An inclusive test against the edges pushed out by margin on every side.
    */
   public boolean containsWithMargin(int px, int py, int margin) {
      return px >= this.left - margin && px <= this.right + margin && py >= this.top - margin && py <= this.bottom + margin;
   }

   // mode "10" tests strict containment, "11" allows touching edges
   public boolean contains(Rect other, String mode) {
      boolean result = true;
      if (mode.equals("10")) {
         if (other.x <= this.x || other.y <= this.y || other.right >= this.right || other.bottom >= this.bottom) {
            result = false;
         }
      } else {
         // Any mode other than "10" or "11" throws.
         if (!mode.equals("11")) {
            throw new IllegalArgumentException("type 类型不对！");
         }

         if (other.x < this.x || other.y < this.y || other.right > this.right || other.bottom > this.bottom) {
            result = false;
         }
      }

      return result;
   }

   public void setRect(int x, int y, int w, int h, String type) {
      this.applyRect(x, y, w, h, type);
   }

   /**
    * Always rebuilds in xywh form from the other rectangle's position and size, whatever its type.
    */
   public void copyFrom(Rect other) {
      this.applyRect(other.x, other.y, other.w, other.h, "xywh");
   }

   public boolean containsPoint(int px, int py) {
      return px >= this.left && px <= this.right && py >= this.top && py <= this.bottom;
   }

   // scales the rectangle around its centre to scale tenths of its size
   public void shrink(int scale) {
      // With w 100 and scale 8 the inset is 100 * 2 * 10 / 100 / 2 = 10 per side, leaving a width
      // of 80; scale 10 keeps the size, and larger scales grow it. The result is stored in xyxy
      // form.
      int insetX = this.w * (10 - scale) * 10 / 100 / 2;
      int insetY = this.h * (10 - scale) * 10 / 100 / 2;
      this.applyRect(
         this.left + insetX,
         this.top + insetY,
         this.right - this.w * (10 - scale) * 10 / 100 / 2,
         this.bottom - this.h * (10 - scale) * 10 / 100 / 2,
         "xyxy"
      );
   }

   @Override
   public String toString() {
      return "x:" + this.x + " y:" + this.y + "  w:" + this.w + "  h:" + this.h;
   }

   public Rect copy() {
      Rect result = new Rect();
      // A two-corner rect passes its corners, as applyRect reads them for that type.
      result.applyRect(this.x, this.y, this.type.equals("xyxy") ? this.right : this.w, this.type.equals("xyxy") ? this.bottom : this.h, this.type);
      return result;
   }
}
