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
  int[] curX;
  int[] curY;
  int[] startTick;
  int[] duration;
  int[] showFrom;
  int[] showLength;
  int count;
  int capacity;
  int backgroundId;

  public Backdrop(int paramInt1, int paramInt2)
  {
    // The two-argument form passes a zero default duration, so each entry's own duration is used
    // instead.
    this(paramInt1, 0, paramInt2);
  }

  public Backdrop(int paramInt1, int paramInt2, int paramInt3)
  {
    this.capacity = paramInt1;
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
      this.duration[i] = paramInt2;
    this.backgroundId = paramInt3;
    this.count = 0;
  }

  public void addEntry(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3)
  {
    addEntryTimed(paramSprite, paramInt1, paramInt2, paramInt3, paramInt2, paramInt3);
  }

  public void addEntry(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    addEntry(paramSprite, paramInt1, paramInt2, paramInt3, paramInt4, 0, 0);
  }

  public void addEntry(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    addEntry(paramSprite, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt5, 0);
  }

  void addEntry(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    addEntryFull(paramSprite, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, paramInt6, 0);
  }

  public void addEntry(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    addEntry(paramSprite, -1, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, paramInt8);
  }

  // A negative frame index means the sprite is animated and positioned via its anchor.
  void addEntry(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9)
  {
    this.finished = false;
    // No capacity check: adding more than capacity entries throws ArrayIndexOutOfBoundsException.
    this.sprites[this.count] = paramSprite;
    this.frameIndexes[this.count] = paramInt1;
    this.startX[this.count] = paramInt2;
    this.startY[this.count] = paramInt3;
    this.targetX[this.count] = paramInt4;
    this.targetY[this.count] = paramInt5;
    this.curX[this.count] = this.startX[this.count];
    this.curY[this.count] = this.startY[this.count];
    this.startTick[this.count] = paramInt6;
    // The per-entry value applies only while the slot's duration is still 0.
    if (this.duration[this.count] == 0)
      this.duration[this.count] = paramInt7;
    this.showFrom[this.count] = paramInt8;
    this.showLength[this.count] = paramInt9;
    // Animated sprites are moved through their anchor, so it must start at the start point.
    if (this.frameIndexes[this.count] < 0)
      this.sprites[this.count].setAnchor(this.startX[this.count], this.startY[this.count]);
    this.count += 1;
  }

  @Override
  public void drawSprite(Graphics paramCanvas, int paramInt1, int paramInt2)
  {
    if (this.backgroundId >= 0)
      GameCanvas.drawSplash(paramCanvas, this.backgroundId);
    for (int i = 0; i < this.count; i++)
      if ((this.showFrom[i] <= this.frameIndex) && ((this.showLength[i] <= 0) || (this.frameIndex <= this.showFrom[i] + this.showLength[i])))
        if (this.frameIndexes[i] >= 0)
        {
          this.sprites[i].drawFrame(paramCanvas, this.curX[i], this.curY[i], this.frameIndexes[i]);
        }
        else
        {
          this.sprites[i].advanceAnim();
          this.sprites[i].drawSprite(paramCanvas, paramInt1, paramInt2);
        }
  }

  void addSeqEntry(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3)
  {
    // Duration is the frame count of the sprite's current sequence, read from consecutive
    // seqStarts entries.
    addTimedEntry(paramSprite, paramInt1, paramInt2, paramInt3, paramInt3, seqStarts[paramSprite.moduleId][(paramSprite.seqIndex + 1)] - seqStarts[paramSprite.moduleId][paramSprite.seqIndex]);
  }

  public void addEntryTimed(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    addEntry(paramSprite, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, 0, 0);
  }

  void addEntryFull(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9)
  {
    addEntry(paramSprite, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramInt7, paramInt8, paramInt9);
  }

  void addTimedEntry(Sprite paramSprite, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    // Start and target are the same point, so the entry stays still; the sequence length serves as
    // its duration.
    addEntry(paramSprite, paramInt1, paramInt2, paramInt1, paramInt2, paramInt3, seqStarts[paramSprite.moduleId][(paramSprite.seqIndex + 1)] - seqStarts[paramSprite.moduleId][paramSprite.seqIndex], paramInt4, paramInt5);
  }

  void drawEntries(Graphics paramCanvas, int paramInt1, int paramInt2)
  {
    for (int i = 0; i < this.count; i++)
      if ((this.showFrom[i] <= this.frameIndex) && ((this.showLength[i] <= 0) || (this.frameIndex <= this.showFrom[i] + this.showLength[i])))
        if (this.frameIndexes[i] >= 0)
        {
          this.sprites[i].drawFrame(paramCanvas, this.curX[i], this.curY[i], this.frameIndexes[i]);
        }
        else
        {
          this.sprites[i].advanceAnim();
          this.sprites[i].drawSprite(paramCanvas, paramInt1, paramInt2);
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
      // Movement begins the tick after startTick. A duration of 0 never enters this branch, which
      // avoids dividing by zero.
      if ((this.startTick[i] < this.frameIndex) && (this.frameIndex <= this.startTick[i] + this.duration[i]))
      {
        // Integer interpolation, for example start 0, target 100, duration 4 gives 25, 50, 75, 100
        // on the four ticks.
        this.curX[i] = (this.startX[i] + (this.targetX[i] - this.startX[i]) * (this.frameIndex - this.startTick[i]) / this.duration[i]);
        this.curY[i] = (this.startY[i] + (this.targetY[i] - this.startY[i]) * (this.frameIndex - this.startTick[i]) / this.duration[i]);
        if (this.frameIndexes[i] < 0)
          this.sprites[i].setAnchor(this.curX[i], this.curY[i]);
      }
      if (!this.finished)
        continue;
      // The backdrop is finished only once every entry has reached its final tick.
      if (this.frameIndex < this.startTick[i] + this.duration[i])
        this.finished = false;
    }
  }
}
