/*
 * Holds the progress tables for one stage type: the type picks the row count (12, 5 or 1) and the
 * label set, and each table has one row per stage row. Arrays are stored and returned by
 * reference, so callers that change them change this object. changed is cleared on construction
 * and otherwise moves only through setChanged.
 */
package com.app.cache;

import me.gall.game.GameConstants;

public class StageData
  implements GameConstants
{
  public static final int TYPE_NORMAL = 0;
  public static final int TYPE_DUTY = 1;
  public static final int TYPE_ACTIVITY = 2;
  private boolean changed = false;
  private int typeId = 0;
  private int rowCount = 0;
  private int[][] levelCounts;
  private int[] levelTotals;
  /**
   * Four slots per row; -1 marks a slot as not reached, and StageRating counts only slots at 0 or
   * above.
   */
  private int[][] statLevels;
  private int[][] statBonuses;
  private int[][] statCaps;
  private int[][][] statWeights;
  private String[] labels;

  public StageData(int type, int[][] content) {
    switch (type) {
    case 0:
      this.rowCount = 12;
      this.labels = signNames;
      this.typeId = 0;

      break;
    case 1:
      this.rowCount = 5;
      this.labels = regionNames;
      this.typeId = 1;

      break;
    case 2:
      this.rowCount = 1;
      this.labels = themeNames;
      this.typeId = 2;
      // Type 2 returns here, so content is not kept and every table stays null.
      return;
    }

    // An unknown type matches no case and leaves rowCount 0 and labels null, giving empty tables.
    this.levelCounts = content;
    this.levelTotals = new int[this.rowCount];
    this.statLevels = new int[this.rowCount][4];
    this.statBonuses = new int[this.rowCount][5];
    this.statCaps = new int[this.rowCount][4];
    this.statWeights = new int[this.rowCount][4][3];
    for (int i = 0; i < this.statLevels.length; i++) {
      for (int j = 0; j < this.statLevels[i].length; j++) {
        this.statLevels[i][j] = -1;
      }
    }
    // Only the first slot of the first row starts at 0, and the guard avoids indexing an empty
    // table.
    if (this.rowCount > 0) this.statLevels[0][0] = 0;
    this.changed = false;
  }

  public int getTypeId() {
    return this.typeId;
  }

  public int getRowCount() {
    return this.rowCount;
  }

  /**
   * Replaces all six tables at once; rowCount is not updated and keeps its earlier value.
   */
  public void setData(int[][] levelCounts, int[][] statLevels, int[][] statCaps, int[] levelTotals, int[][] statBonuses, int[][][] statWeights)
  {
    this.levelCounts = levelCounts;
    this.levelTotals = levelTotals;
    this.statLevels = statLevels;
    this.statBonuses = statBonuses;
    this.statCaps = statCaps;
    this.statWeights = statWeights;
  }

  public void setChanged(boolean changed) {
    this.changed = changed;
  }

  public boolean isChanged() {
    return this.changed;
  }

  public void setStatWeights(int[][][] statWeights)
  {
    this.statWeights = statWeights;
  }

  public void setLevelCounts(int[][] levelCounts)
  {
    this.levelCounts = levelCounts;
  }

  public void setStatLevels(int[][] statLevels)
  {
    this.statLevels = statLevels;
  }

  /**
   * Does not resize any table.
   */
  public void setRowCount(int rowCount)
  {
    this.rowCount = rowCount;
  }

  public void setStatBonuses(int[][] statBonuses)
  {
    this.statBonuses = statBonuses;
  }

  public void setStatCaps(int[][] statCaps)
  {
    this.statCaps = statCaps;
  }

  public void setLevelTotals(int[] levelTotals)
  {
    this.levelTotals = levelTotals;
  }

  public int[][] getLevelCounts() {
    return this.levelCounts;
  }

  public int[] getLevelTotals()
  {
    return this.levelTotals;
  }

  public int[][] getStatLevels()
  {
    return this.statLevels;
  }

  public int[][] getStatBonuses()
  {
    return this.statBonuses;
  }

  public int[][] getStatCaps()
  {
    return this.statCaps;
  }

  public int[][][] getStatWeights()
  {
    return this.statWeights;
  }

  public String[] getLabels()
  {
    return this.labels;
  }
}
