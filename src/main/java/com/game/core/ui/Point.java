/*
 * A mutable pair of integer coordinates; set copies another point's values in place, and copy
 * returns a new, separate Point.
 */
package com.game.core.ui;

public class Point {
   public int x;
   public int y;

   public Point() {
      this.x = 0;
      this.y = 0;
   }

   public Point(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void set(Point other) {
      this.x = other.x;
      this.y = other.y;
   }

   public void setX(int x) {
      this.x = x;
   }

   public void setY(int y) {
      this.y = y;
   }

   public Point copy() {
      return new Point(this.x, this.y);
   }
}
