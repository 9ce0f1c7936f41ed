/*
 * A Widget with public position and size whose draw and onTouch do nothing; DrawContext reads h
 * for layout and x, y, w, h for hit tests.
 */
package com.game.core.ui;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

public class ListCell implements Widget {
   public int h;
   public int w;
   public int x;
   public int y;

   @Override
   public void draw(Graphics g, int x, int y, int w, int h, Vector columns, int index, boolean selected, int percent, int flags) {
   }

   @Override
   public void onTouch(int x, int y) {
   }
}
