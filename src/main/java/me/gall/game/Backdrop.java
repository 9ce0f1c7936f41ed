/*
 * Composes a scene from a background splash plus a fixed number of entries. Each entry is either
 * one sprite frame drawn at its own position or a self-animating sprite placed through its anchor.
 * Entries live column-wise in parallel arrays indexed 0 to count-1. advanceAnim steps a shared
 * frame counter and interpolates each entry's position, while drawSprite and drawEntries draw only
 * the entries whose show window holds that counter. restartFrame rewinds the counter and the
 * positions so the same entries can play again, and finished turns true once every entry has
 * reached the end of its movement.
 */
package me.gall.game;

import javax.microedition.lcdui.Graphics;

public class Backdrop extends Sprite
{
  Sprite[] sprites;
  int[] frameIndexes;
  int[] targetX;
  int[] targetY;
  int[] startX;
  int[] startY;
  /**
   * Current drawn position of each entry, recomputed by advanceAnim and reset to the start point
   * by restartFrame.
   */
  int[] curX;
  int[] curY;
  int[] startTick;
  /**
   * Frames an entry spends moving; a non-zero duration given to the constructor is preset in every
   * slot and then wins over the value passed to addEntry.
   */
  int[] duration;
  /**
   * An entry is visible from frame showFrom to showFrom + showLength inclusive, and a showLength
   * of zero or less keeps it visible from showFrom on.
   */
  int[] showFrom;
  int[] showLength;
  int count;
  int capacity;
  /**
   * Splash drawn behind the entries; a negative id draws none.
   */
  int backgroundId;

  public Backdrop(int capacity, int backgroundId)
  {
    this(capacity, 0, backgroundId);
  }

  public Backdrop(int capacity, int duration, int backgroundId)
  {
    this.capacity = capacity;
    this.sprites = new Sprite[this.capacity];
    this.frameIndexes = new int[this.capacity];

    this.targetX = new int[this.capacity];
    this.targetY = new int[this.capacity];
    this.startX = new int[this.capacity];
    this.startY = new int[this.capacity];
    this.curX = new int[this.capacity];
    this.curY = new int[this.capacity];
    this.startTick = new int[this.capacity];
    this.duration = new int[this.capacity];
    this.showFrom = new int[this.capacity];
    this.showLength = new int[this.capacity];
    for (int i = 0; i < this.capacity; i++)
      this.duration[i] = duration;
    this.backgroundId = backgroundId;
    this.count = 0;
  }

  public void addEntry(Sprite sprite, int frame, int x, int y)
  {
    // Routes through addEntryTimed and the eight-argument overload to a stationary frame entry
    // with start tick, duration and show window all zero, so unless the constructor preset a
    // duration it never moves and shows from frame 0 on.
    addEntryTimed(sprite, frame, x, y, x, y);
  }

  public void addEntry(Sprite sprite, int fromX, int fromY, int toX, int toY)
  {
    // Ends in the nine-int overload with frame -1, start tick and duration zero, so without a
    // constructor-preset duration the sprite stays anchored at fromX, fromY and never reaches toX,
    // toY.
    addEntry(sprite, fromX, fromY, toX, toY, 0, 0);
  }

  public void addEntry(Sprite sprite, int fromX, int fromY, int toX, int toY, int startTick, int duration)
  {
    // The show window starts at startTick with length 0, so the entry appears when its movement
    // starts and then stays visible.
    addEntry(sprite, fromX, fromY, toX, toY, startTick, duration, startTick, 0);
  }

  void addEntry(Sprite sprite, int frame, int fromX, int fromY, int toX, int toY, int startTick, int duration)
  {
    addEntryFull(sprite, frame, fromX, fromY, toX, toY, startTick, duration, startTick, 0);
  }

  public void addEntry(Sprite sprite, int fromX, int fromY, int toX, int toY, int startTick, int duration, int showFrom, int showLength)
  {
    addEntry(sprite, -1, fromX, fromY, toX, toY, startTick, duration, showFrom, showLength);
  }

  // A negative frame index means the sprite is animated and positioned via its anchor.
  void addEntry(Sprite sprite, int frame, int fromX, int fromY, int toX, int toY, int startTick, int duration, int showFrom, int showLength)
  {
    this.finished = false;
    this.sprites[this.count] = sprite;
    this.frameIndexes[this.count] = frame;
    this.startX[this.count] = fromX;
    this.startY[this.count] = fromY;
    this.targetX[this.count] = toX;
    this.targetY[this.count] = toY;
    // Current position starts at the start point, so an entry drawn before its start tick appears
    // there.
    this.curX[this.count] = this.startX[this.count];
    this.curY[this.count] = this.startY[this.count];
    this.startTick[this.count] = startTick;
    // Only an unset slot takes the argument, so a constructor-wide duration overrides every
    // per-entry value.
    if (this.duration[this.count] == 0)
      this.duration[this.count] = duration;
    this.showFrom[this.count] = showFrom;
    this.showLength[this.count] = showLength;
    if (this.frameIndexes[this.count] < 0)
      this.sprites[this.count].setAnchor(this.startX[this.count], this.startY[this.count]);
    this.count += 1;
  }

  @Override
  public void drawSprite(Graphics g, int x, int y)
  {
    if (this.backgroundId >= 0)
      GameCanvas.drawSplash(g, this.backgroundId);
    for (int i = 0; i < this.count; i++)
      if ((this.showFrom[i] <= this.frameIndex) && ((this.showLength[i] <= 0) || (this.frameIndex <= this.showFrom[i] + this.showLength[i])))
        if (this.frameIndexes[i] >= 0)
        {
          this.sprites[i].drawFrame(g, this.curX[i], this.curY[i], this.frameIndexes[i]);
        }
        else
        {
          // Each draw call steps the animated sprite once, so its animation pace follows how often
          // the backdrop is drawn, not advanceAnim.
          this.sprites[i].advanceAnim();
          this.sprites[i].drawSprite(g, x, y);
        }
  }

  void addSeqEntry(Sprite sprite, int x, int y, int startTick)
  {
    // Duration and show length both equal the difference between consecutive seqStarts values for
    // the sprite's module at its seqIndex, so the entry stays in place and shows for that many
    // frames from startTick.
    addTimedEntry(sprite, x, y, startTick, startTick, seqStarts[sprite.moduleId][(sprite.seqIndex + 1)] - seqStarts[sprite.moduleId][sprite.seqIndex]);
  }

  public void addEntryTimed(Sprite sprite, int frame, int fromX, int fromY, int toX, int toY)
  {
    addEntry(sprite, frame, fromX, fromY, toX, toY, 0, 0);
  }

  void addEntryFull(Sprite sprite, int frame, int fromX, int fromY, int toX, int toY, int startTick, int duration, int showFrom, int showLength)
  {
    addEntry(sprite, frame, fromX, fromY, toX, toY, startTick, duration, showFrom, showLength);
  }

  void addTimedEntry(Sprite sprite, int x, int y, int startTick, int showFrom, int showLength)
  {
    addEntry(sprite, x, y, x, y, startTick, seqStarts[sprite.moduleId][(sprite.seqIndex + 1)] - seqStarts[sprite.moduleId][sprite.seqIndex], showFrom, showLength);
  }

  /**
   * Same visibility test and drawing as drawSprite, but without the background splash.
   */
  void drawEntries(Graphics g, int x, int y)
  {
    for (int i = 0; i < this.count; i++)
      if ((this.showFrom[i] <= this.frameIndex) && ((this.showLength[i] <= 0) || (this.frameIndex <= this.showFrom[i] + this.showLength[i])))
        if (this.frameIndexes[i] >= 0)
        {
          this.sprites[i].drawFrame(g, this.curX[i], this.curY[i], this.frameIndexes[i]);
        }
        else
        {
          this.sprites[i].advanceAnim();
          this.sprites[i].drawSprite(g, x, y);
        }
  }

  @Override
  public void restartFrame()
  {
    this.frameIndex = 0;
    this.finished = false;
    for (int i = 0; i < this.count; i++)
    {
      // Every entry returns to its start position; animated entries also restart.
      this.curX[i] = this.startX[i];
      this.curY[i] = this.startY[i];
      if (this.frameIndexes[i] < 0)
      {
        this.sprites[i].restartFrame();
        this.sprites[i].setAnchor(this.startX[i], this.startY[i]);
      }
    }
  }

  // Moves each entry linearly from its start to its target over its duration.
  @Override
  public void advanceAnim()
  {
    this.frameIndex += 1;
    this.finished = true;
    for (int i = 0; i < this.count; i++)
    {
      // The strict lower bound skips the start tick itself and a zero duration makes the range
      // empty, so the division below never divides by zero.
      if ((this.startTick[i] < this.frameIndex) && (this.frameIndex <= this.startTick[i] + this.duration[i]))
      {
        // Example: start 0, target 100, startTick 10 and duration 4 give 25, 50, 75 and 100 on
        // frames 11 to 14; integer division truncates toward zero.
        this.curX[i] = (this.startX[i] + (this.targetX[i] - this.startX[i]) * (this.frameIndex - this.startTick[i]) / this.duration[i]);
        this.curY[i] = (this.startY[i] + (this.targetY[i] - this.startY[i]) * (this.frameIndex - this.startTick[i]) / this.duration[i]);
        if (this.frameIndexes[i] < 0)
          this.sprites[i].setAnchor(this.curX[i], this.curY[i]);
      }
      // Once one entry is unfinished the flag stays false for the rest of the loop.
      if (!this.finished)
        continue;
      // An entry counts as done once frameIndex reaches startTick + duration, so an empty backdrop
      // reports finished after one step.
      if (this.frameIndex < this.startTick[i] + this.duration[i])
        this.finished = false;
    }
  }
}
