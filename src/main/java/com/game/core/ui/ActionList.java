/*
 * Holds a list's Widget items and its parallel column Vectors.
 */
package com.game.core.ui;

import java.util.Vector;

public class ActionList {
   public Vector items = new Vector();
   public Vector columns = new Vector();
}
