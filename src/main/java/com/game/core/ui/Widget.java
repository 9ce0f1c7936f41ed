/*
 * The contract for list rows: DrawContext calls draw with each row's cell, and onTouch when a row
 * is tapped.
 */
package com.game.core.ui;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

public interface Widget {
   void draw(Graphics g, int x, int y, int w, int h, Vector columns, int index, boolean selected, int percent, int flags);

   void onTouch(int x, int y);
}
