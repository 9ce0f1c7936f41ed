/*
 * Animated sprite that plays frame sequences from shared static tables, walks queued paths, draws
 * itself as a touch button, and holds stat, text and effect state for an actor. Every per-sprite
 * table read goes through moduleId. A sequence is the range of steps from seqStarts[seq] to
 * seqStarts[seq + 1], and each step names a frame, a duration and an x/y offset. A frame is a
 * range of 4-short entries in frameEntries, each placing a module rect from tileRects. setFrame or
 * setFrameAt loads a step, and advanceAnim then counts frameTimer down and moves on, looping or
 * setting finished; drawing happens only after setImage switches renderType to RES_TYPE_IMG.
 */
package me.gall.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.lang.reflect.Array;

public class Sprite implements Refreshable {
	/**
	 * Equals the initial size addPoint gives pointList, 6 ints or 3 points; CHEST_INC below equals
	 * its growth of 4 ints.
	 */
	static final int CHEST_INIT = 6;
	public static final int RUNTIME_HIDE = 1;
	static short[][] tileRects; // module rects, DATA_LEN_OF_MODULE shorts each
	static short[][] frameEntries; // frame entries: module id, y, x, flags
	static short[][] tileStarts; // start of each frame's entries in frameEntries
	static byte[][] tileData; // frame id of each animation step
	static short[][] seqStarts; // start of each sequence in the step tables
	static byte[][] frameTicks; // duration of each step
	static byte[][] frameOffsets; // x/y offset pairs of each step
	/**
	 * setFrameAt sets it, and seqIndex + 1 is read as the end bound, so it must be below the last
	 * index of seqStarts[moduleId].
	 */
	public int seqIndex;
	int prevSeqIndex;
	/**
	 * advanceFrame uses -1 to mean stopped, and advanceAnim leaves it one past the end when a
	 * non-looping sequence finishes.
	 */
	public int frameIndex;
	/**
	 * Frame id of the current step; drawSprite draws this frame and hitTest measures it.
	 */
	int tileId;
	/**
	 * Updates left before advanceAnim moves on, loaded from frameTicks as an unsigned byte.
	 */
	int frameTimer;
	byte offsetX; // animation frame x offset
	byte offsetY; // animation frame y offset
	int imageWidth;
	int imageHeight;
	short[] extraData;
	public TalentNode effects;
	public TalentNode hitEffects;
	public TalentNode extraEffects;
	public int[] equips;
	/**
	 * x,y pairs appended by addPoint; pointCount counts pairs, not ints.
	 */
	int[] pointList;
	/**
	 * Indexed by stat id below 91 and by 91 + slot for items up to 202, so recalcStats needs at
	 * least 203 entries.
	 */
	int[] modifiers;
	/**
	 * drawSprite rewrites it from flipX and flipY for each entry, while drawFrames only reads it;
	 * spawnChild ORs a flip into it.
	 */
	public int flipFlags;
	public boolean flipX; // mirror horizontal
	public boolean flipY; // mirror vertical
	public short statA;
	public short statB;
	public short extraX;
	public short posX;
	public short posY;
	public short moveDx;
	public short moveDy;
	public short statC;
	public short statD;
	Image image;
	static final int CHEST_INC = 4;
	int targetX;
	int targetY;
	public int[] stats;
	public int[] statsBase;
	public String[][][] textRes;
	public int[] resIds;
	private String[][] texts;
	static final byte FLAG_FLIP_X = 1; // mirror the animation frames, left/right
	static final byte FLAG_FLIP_Y = 2; // mirror the animation frames, up/down
	/**
	 * When false, advanceAnim sets finished at the end of the sequence instead of wrapping to step
	 * 0.
	 */
	boolean loop;
	public boolean finished;
	boolean active;
	byte renderType; // RES_TYPE_PBG or RES_TYPE_IMG
	int effectId;
	/**
	 * With this render type every draw path draws nothing, and the module size getters return -1.
	 */
	public static final byte RES_TYPE_PBG = 0;
	public static final int SPRITE_DATA_MODID = 0;
	public static final int SPRITE_DATA_OX  = 2;
	public static final int SPRITE_DATA_OY = 1;
	public static final byte RES_TYPE_IMG = 1;
	public static final int MODULE_DATA_LEFT = 0;
	public static final int MODULE_DATA_TOP = 1;
	public static final int MODULE_DATA_W = 2;
	public static final int MODULE_DATA_H = 3;
	public static final int DATA_LEN_OF_MODULE = 4;
	public static final int DATA_LEN_OF_SPRITE = 4;
	
	static final int TRAVELLINT_DATA_CAPACITY = 32;

	boolean selected;
	public String actorId;
	public String actorName;
	public String[] labels;
	int stepIndex;
	int stepCount;
	int pointCount;
	/**
	 * Queued path as x,y short pairs, 64 shorts for 32 points; pathLen counts points and pathPos
	 * is the point stepMove heads for.
	 */
	short[] pathX;
	int pathLen;
	int pathPos;
	boolean pathDone;
	/**
	 * Seventeen shorts; copyFrom copies all 17, update counts state[9] down while state[6] is 1,
	 * and stepMove keeps its sequence while state[14] is 1.
	 */
	short[] state;
	short[] boxA;
	/**
	 * Centered box set by setBoxSize as left, top, width, height.
	 */
	short[] sizeBox;
	/**
	 * Scratch box that getFrameRect fills for each entry and computeBounds then overwrites with
	 * the union, so it holds only the last result.
	 */
	short[] frameBox;
	int spriteId;
	int moduleId;

	 /**
	  * Leaves moduleId at 0 and image null, so the sprite draws nothing until setImage is called;
	  * state[1] starts at 1, the same value reset restores.
	  */
	 public Sprite() {
		  this.loop = true;
		  this.finished = false;
		  this.active = false;
		  this.renderType = RES_TYPE_PBG;
		  this.effectId = -1;
		  this.selected = false;
		  this.actorId = "";
		  this.actorName = "";
		  this.labels = new String[15];
		  this.stepIndex = -1;
		  this.stepCount = 0;
		  this.pointCount = 0;
		  this.selected = false;
		  this.pathX = new short[64];
		  this.pathLen = 0;
		  this.pathPos = 0;
		  this.pathDone = false;
		  this.state = new short[17];
		  this.state[0] = 0;
		  this.state[1] = 1;
		  this.pointCount = 0;
		  this.boxA = new short[4];
		  this.sizeBox = new short[4];
		  this.frameBox = new short[4];
		  for (int i = 0; i < this.labels.length; i++) 
			   this.labels[i] = "0";
	 }

	 /**
	  * spriteId and moduleId are stored before setFrame because setFrameAt reads the tables
	  * through moduleId; a negative seq skips loading and leaves the step data at zero.
	  */
	 public Sprite(int sprite, int module, int seq) {
		  this();
		  spriteId = sprite;
		  moduleId = module;
		  if (seq >= 0)
			   setFrame(seq);
	 }

	 /**
	  * img must be non-null because setImage reads its size; loops is applied after the first step
	  * is loaded, so it only affects later advanceAnim calls.
	  */
	 public Sprite(int sprite, int module, int seq, Image img, boolean loops) {
		  this(sprite, module, seq);
		  loop = loops;
		  setImage(img);
	 }

	 /**
	  * For every non-negative slot in GameCanvas.slotIndex, clears the item entry 91 + slot and
	  * the stat ids named in columns 1 and 3 of that item's itemStats row, then rebuilds through
	  * recalcStats. A negative slot gives an item below 91 and is skipped.
	  */
	 static void resetModifiers(Sprite sprite) {
		  for(int i = 0; i < GameCanvas.slotIndex.length ; i++) {
			  int item = 91 + GameCanvas.slotIndex[i];
			  if(item >= 91){
				  sprite.modifiers[item] = 0;
				 for(int j = 1; j < 5; j+=2){
					 int stat = GameCanvas.itemStats[item][j];
					 sprite.modifiers[stat] = 0;
				 }
			  }
		  }

		  sprite.recalcStats();
	 }

	 private void setText(int row, int col, String text) {
		  texts[row][col] = text;
	 }

	 /**
	  * Returns the frame id at a step of sequence seq, as 0 to 255; step is not checked against
	  * the sequence length.
	  */
	 int getTileData(int seq, int step) {
		  int start = seqStarts[moduleId][seq];
		  return tileData[moduleId][start + step] & 255;
	 }

	 /**
	  * Keeps the current position while jumping to the given step; frame wraps modulo the sequence
	  * length in setFrameAt.
	  */
	 public void placeAt(int seq, int frame) {
		  setFrameAt(seq, frame, posX, posY);
	 }

	 public void setAnchor(int x, int y) {
		  posX = (short)x;
		  posY = (short)y;
	 }

	 void setTarget(int x, int y) {
		  targetX = x;
		  targetY = y;
	 }

	 /**
	  * Centers the box on the anchor: for w = 10 and h = 7 it becomes -5, -3, 10, 7, since h >> 1
	  * rounds down.
	  */
	 void setBoxSize(int w, int h) {
		  sizeBox[0] = (short)(-(w >> 1));
		  sizeBox[1] = (short)(-(h >> 1));
		  sizeBox[2] = (short)w;
		  sizeBox[3] = (short)h;
	 }

	 /**
	  * Starts with room for 3 points and grows by 2 points whenever full: adding the fourth point
	  * sees 6 <= 3 << 1 and copies into a 10-int array.
	  */
	 void addPoint(int x, int y) {
		  if (pointList == null)
			   pointList = new int[6];
		  if (pointList.length <= pointCount << 1) {
			   int grown[] = new int[pointList.length + 4];
			   for (int k = 0; k < pointList.length; k++)
				    grown[k] = pointList[k];
			   pointList = null;
			   pointList = grown;
		  }
		  pointList[pointCount << 1] = x;
		  pointList[(pointCount << 1) + 1] = y;
		  pointCount++;
	 }

	 /**
	  * With force set, running past the end still reads step index -1; callers must pass force only
	  * when that slot may be read.
	  */
	 void advanceFrame(boolean force) {
		  // Unlike advanceAnim it ignores frameTimer and moves one step on every call; without
		  // force, a stopped sprite (frameIndex -1) stays stopped.
		  if (frameIndex == -1 && !force)
			   return;
		  frameIndex++;
		  int start = seqStarts[moduleId][seqIndex];
		  int length = seqStarts[moduleId][seqIndex + 1] - start;
		  if (frameIndex >= length) {
			   frameIndex = -1;
			   if (!force)
				    return;
		  }
		  tileId = tileData[moduleId][frameIndex + start] & 255;
		  frameTimer = frameTicks[moduleId][frameIndex + start] & 255;
		  // frameIndex + start << 1 parses as (frameIndex + start) * 2, the x byte of the pair.
		  offsetX = frameOffsets[moduleId][frameIndex + start << 1];
		  offsetY = frameOffsets[moduleId][(start + frameIndex << 1) + 1];
	 }

	 /**
	  * Queues a point dist away from the last queued point, or from the current position when the
	  * queue is empty: dir 0 is up, 1 right, 2 down, 3 left. From 10,10, pushStep(1, 16) then
	  * pushStep(2, 8) queue 26,10 and 26,18. Any other dir queues a copy of the previous point,
	  * and once 32 points are queued further steps are dropped.
	  */
	 void pushStep(byte dir, short dist) {
		  short x;
		  short y;
		  if (pathLen == 0) {
			   x = posX;
			   y = posY;
		  } else {
			   x = pathX[(pathLen - 1) * 2];
			   y = pathX[(pathLen - 1) * 2 + 1];
		  }
		  if (pathLen < 32) {
			   switch (dir) {
			   case 0:
				    y -= dist;
				    break;

			   case 1:
				    x += dist;
				    break;

			   case 2:
				    y += dist;
				    break;

			   case 3:
				    x -= dist;
				    break;
			   }
			   pathX[pathLen * 2] = x;
			   pathX[pathLen * 2 + 1] = y;
			   pathLen++;
		  }
	 }

	 /**
	  * The stats array reference is shared with the other sprite, so later changes through either
	  * sprite show in both; the 17 state shorts are copied by value.
	  */
	 void copyFrom(Sprite sprite) {
		  stats = null;
		  stats = sprite.stats;
		  System.arraycopy(sprite.state, 0, state, 0, 17);
	 }

	 /**
	  * Fills rect with the top-left corner x, y and the bottom-right corner, x plus the module
	  * width and y plus its height, rather than width and height; module is a module index, scaled
	  * by 4 into tileRects.
	  */
	 public void getRect(int rect[], int module, int x, int y) {
		  module <<= 2;
		  rect[0] = x;
		  rect[1] = y;
		  rect[2] = tileRects[moduleId][module + 2] + x;
		  rect[3] = tileRects[moduleId][module + 3] + y;
	 }

	 /**
	  * Converts each number through GameCanvas.numberText. A null vals leaves texts unchanged, and
	  * conversion stops at the first null row, leaving that row and every later row null.
	  */
	 public void setTexts(int[][] vals) {
		 if(vals != null){
		  String tmp[][] = new String[vals.length][];
		  for (int idx = 0; (idx < vals.length) && (vals[idx] != null); idx++) {
			   tmp[idx] = new String[vals[idx].length];
			   for (int i = 0; i < vals[idx].length; i++)
				    tmp[idx][i] = GameCanvas.numberText(vals[idx][i]);
		  }
		  texts = tmp;
		 }
	 }

	 /**
	  * Draws the current frame tileId at the sprite position minus the view origin. Each entry is
	  * placed by its x and y from frameEntries, mirrored when flipX or flipY is set, and passed to
	  * drawTile with the MIDP transform that matches its flags.
	  */
	 public void drawSprite(Graphics graphics, int viewX, int viewY) {
		  int x = posX - viewX;
		  int y = posY - viewY;
		  Image img = null;
		  
		  switch (renderType) {
		  case RES_TYPE_PBG:
			  // do nothing
			   break;

		  case RES_TYPE_IMG:
			   img = image;
			   break;
		  }
		  // With RES_TYPE_PBG, or with no image, nothing is drawn.
		  if (img == null){
			  return;
		  }
		  // The image size is refreshed on each draw because the clipping below compares module
		  // rects against it.
		  imageWidth = img.getWidth();
		  imageHeight = img.getHeight();
		  int srcY = 0;
		  int srcX = 0;
		  int w = 0;
		  int h = 0;
		  short entries[] = frameEntries[moduleId];
		  short first = tileStarts[moduleId][tileId];
		  short end = tileStarts[moduleId][tileId + 1];
		  short modules[] = tileRects[moduleId];
		  for (int e = first; e < end; e += 4) {
			   short module = entries[e];
			   module &= 255;
			   int flags = entries[e + 3];
			   flags &= 255;
			   switch (renderType) {
			   case RES_TYPE_PBG:
				    break;

			   case RES_TYPE_IMG:
				    // Each module rect takes 4 shorts, masked so they are read as unsigned.
				    int rect = module << 2;
				    srcY = modules[rect] & 65535;
				    srcX = modules[rect + 1] & 65535;
				    w = modules[rect + 2];
				    w &= 65535;
				    h = modules[rect + 3];
				    h &= 65535;
				    break;
			   }
			   int drawX = x + offsetX;
			   int drawY = y + offsetY;
			   // When mirrored, the anchor is moved back by the low byte of the module width or
			   // height before the entry offset is applied.
			   if (flipX && flipY) {
				    flipFlags = FLAG_FLIP_X | FLAG_FLIP_Y;
				    drawX -= w & 255;
				    drawY -= h & 255;
			   } else if (flipX) {
				    flipFlags = FLAG_FLIP_X;
				    drawX -= w & 255;
			   } else if (flipY) {
				    flipFlags = FLAG_FLIP_Y;
				    drawY -= h & 255;
			   } else {
				    flipFlags = 0;
			   }
			   // A mirrored sprite subtracts the entry offset instead of adding it and toggles the
			   // entry's own mirror bit, so an entry already mirrored in the data is drawn
			   // unmirrored.
			   if ((flipFlags & FLAG_FLIP_X) != 0) {
				    drawX -= entries[e + 2];
				    flags ^= FLAG_FLIP_X;
			   } else {
				    drawX += entries[e + 2];
			   }
			   if ((flipFlags & FLAG_FLIP_Y) != 0) {
				    drawY -= entries[e + 1];
				    flags ^= FLAG_FLIP_Y;
			   } else {
				    drawY += entries[e + 1];
			   }
			   // rotated entries swap width and height
			   if ((flags & 4) != 0) {
				    if ((flags & FLAG_FLIP_X) == 0)
					     drawX -= h;
				    if ((flags & FLAG_FLIP_Y) != 0)
					     drawY -= w;
			   }
			   int transform = 0;
			   // Maps the two mirror bits to MIDP transforms: x alone becomes TRANS_MIRROR (2), y
			   // alone TRANS_MIRROR_ROT180 (1), and both TRANS_ROT180 (3). Any flags value with
			   // other bits set, such as the rotation bit 4, matches no case and is drawn
			   // untransformed.
			   switch (flags) {
			   case FLAG_FLIP_X:
				    transform = FLAG_FLIP_Y;
				    break;

			   case FLAG_FLIP_Y:
				    transform = FLAG_FLIP_X;
				    break;

			   case FLAG_FLIP_X | FLAG_FLIP_Y:
				    transform = FLAG_FLIP_X | FLAG_FLIP_Y;
				    break;
			   }
			   switch (renderType) {
			   case RES_TYPE_PBG:
				    break;

			   case RES_TYPE_IMG:
				    // Only decides whether anything is visible: a module starting beyond the image
				    // edge gives w or h of 0 or less and is skipped, while drawTileEffect repeats
				    // the same clipping itself.
				    if (srcX + w > imageWidth)
					     w = imageWidth - srcX;
				    if (srcY + h > imageHeight)
					     h = imageHeight - srcY;
				    if (w > 0 && h > 0)
					     drawTile(graphics, module, drawX, drawY, transform);
				    break;
			   }
		  }

	 }

	 /**
	  * Returns the module width as unsigned, or -1 when no image is in use; the parameter is
	  * reused to hold the result.
	  */
	 public int getModuleWidth(int i) {
		  Image img = null;
		  if (renderType != RES_TYPE_PBG)
			   img = image;
		  if (img != null)
			   i = tileRects[moduleId][(i << 2) + 2] & 65535;
		  else
			   i = -1;
		  return i;
	 }

	 /**
	  * Same as getModuleWidth, but for the height, the fourth short of the module.
	  */
	 public int getModuleHeight(int i) {
		  Image img = null;
		  if (renderType != RES_TYPE_PBG)
			   img = image;
		  if (img != null)
			   i = tileRects[moduleId][(i << 2) + 3] & 65535;
		  else
			   i = -1;
		  return i;
	 }

	 /**
	  * Counts the entries of a frame at 4 shorts each, so 12 shorts between the two starts give 3;
	  * subtraction binds tighter than >>.
	  */
	 public int getFrameCount(int i) {
		  int start = tileStarts[moduleId][i];
		  i = tileStarts[moduleId][i + 1] - start >> 2;
		  return i;
	 }

	 /**
	  * Number of steps in sequence i, read from the next sequence's start, so i must be below the
	  * last index of seqStarts.
	  */
	 public int getSequenceLength(int i) {
		  int start = seqStarts[moduleId][i];
		  i = seqStarts[moduleId][i + 1] - start;
		  return i;
	 }

	 /**
	  * Both child lookups use the effects list only, never hitEffects.
	  */
	 int getChildEntry(int index) {
		return effects.idAt(index);
	}
	 
	 TalentNode getChildAt(int index){
		 return effects.findByIndex(index);
	 }

	 boolean canPlay(int i) {
		  return true;
	 }

	 void onFrame(int i) {
	 }

	 /**
	  * Restarts seq from step 0 at the current position.
	  */
	 public void setFrame(int seq) {
		  setFrameAt(seq, 0, posX, posY);
	 }

	 public void setExtraX(int ex) {
		  extraX = (short)ex;
	 }

	 /**
	  * Sets each text in the row to numberText(0); a missing or out-of-range row is ignored.
	  */
	 public void clearTexts(int row) {
		  if (texts == null || texts.length <= row || texts[row] == null)
			   return;
		  for (int j = 0; j < texts[row].length; j++)
			   setText(row, j, GameCanvas.numberText(0));
	 }

	 /**
	  * Silently ignores a row or column outside the grid.
	  */
	 public void setTextAt(int row, int col, String text) {
		  if (texts == null || texts.length <= row || texts[row] == null)
			   return;
		  if (texts[row].length <= col)
			   return;
		  else {
			   setText(row, col, text);
			   return;
		  }
	 }

	 void onDraw(Graphics graphics, int i, int j) {
	 }

	 public void drawAt(Graphics graphics, int module, int x, int y) {
		  drawTile(graphics, module, x, y, 0);
	 }

	 /**
	  * Switches the sprite to image rendering; img must be non-null because its size is read at
	  * once.
	  */
	 public void setImage(Image img) {
		  renderType = RES_TYPE_IMG;
		  image = img;
		  imageWidth = img.getWidth();
		  imageHeight = img.getHeight();
	 }

	 /**
	  * Draws the frame at x, y with no white overlay and resets the clip afterwards.
	  */
	 public void drawFrame(Graphics graphics, int x, int y, int frame) {
		  drawFrames(graphics, x, y, frame, -1, true);
	 }

	 /**
	  * Drops references when the sprite is collected; release needs hitEffects to be set whenever
	  * effects is set.
	  */
	 @Override
	 protected void finalize() {
		  release();
	 }

	 public void setTextFromRes(int row, int col, int value) {
		  setTextAt(row, col, GameCanvas.numberText(value));
	 }

	 /**
	  * Inserts an effect with no parent (-1); startFrame is passed as spawnEffect's x argument,
	  * and mode picks the list.
	  */
	 void startAnim(int target, int startFrame, int mode) {
		  spawnEffect(target, startFrame, mode, -1);
	 }

	 /**
	  * Turns to face x, y: the direction from GameCanvas.direction is added to firstSeq to pick
	  * the sequence, and a result of -1 keeps the current one. prevSeqIndex is saved first, even
	  * when the sequence does not change.
	  */
	 void followPath(int x, int y, int firstSeq) {
		  prevSeqIndex = seqIndex;
		  int dir = GameCanvas.direction(posX, posY, x, y);
		  if (dir != -1)
			   setFrame(dir + firstSeq);
	 }

	 /**
	  * Builds a sprite on the same tables at x, y with the given sequence index but loads no step,
	  * so tileId and frameTimer stay 0 until setFrame or advanceAnim runs. extraData and both
	  * boxes are copied, so the child can change them without affecting this sprite.
	  */
	 Sprite spawnChild(int x, int y, int flip, int seq) {
		 Sprite child = new Sprite();
		 child.spriteId = spriteId;
		 child.flipFlags |= flip;
		 child.moduleId = moduleId;
		 child.seqIndex = seq;
		 child.posX = (short)x;
		 child.posY = (short)y;
		 if (extraData != null) {
			int extLen = extraData.length;
			if (extLen > 0) {
				child.extraData = new short[extLen];
				System.arraycopy(extraData, 0, child.extraData, 0, extLen);
			}
		 }
		 child.boxA = new short[4];
		 child.sizeBox = new short[4];
		 System.arraycopy(boxA, 0, child.boxA, 0, 4);
		 System.arraycopy(sizeBox, 0, child.sizeBox, 0, 4);
		 return child;
	}

	 /**
	  * One tick: animation first, then the subclass hook, then the state[9] countdown. The
	  * countdown runs only while state[6] is 1 and sets state[1] to 1 when it reaches 0. Calling
	  * this after release fails because state is then null.
	  */
	 public void update() {
		  advanceAnim();
		  onUpdate();
		  if (state[6] == 1 && state[9] != 0) {
			   state[9]--;
			   if (state[9] <= 0)
				    state[1] = 1;
		  }
	 }

	 /**
	  * Clears every state short and restores state[1] to 1, the value the constructor gives it.
	  */
	 void reset() {
		  for (int i = 0; i < state.length ; i++) {
			   state[i] = 0;
		  }

		  state[1] = 1;
	 }

	 /**
	  * Turns the text grid back into a rectangular int grid through GameCanvas.parseCount. Its
	  * width comes from row 0, so every row must be at least that long; null is returned when
	  * there is no row 0.
	  */
	 public int[][] getTexts() {
		  if (texts == null || texts.length <= 0 || texts[0] == null)
			   return null;
		  int dims[] = new int[] {texts.length, texts[0].length};
		  int values[][] = (int[][])Array.newInstance(Integer.TYPE, dims );
		  for (int i = 0; i < texts.length; i++)
			  for (int j = 0; j < texts[0].length; j++)
			   values[i][j] = GameCanvas.parseCount(texts[i][j]);

		  return values;
	 }

	 /**
	  * Restarts the current sequence from step 0.
	  */
	 public void restartFrame() {
		 setFrame(seqIndex);
	}

	 /**
	  * Drops owned data and recycles the effect lists, clearing their children first. After this
	  * the sprite can no longer update, reset or copy state, because state is null.
	  */
	 public void release() {
		  if (pointList != null)
			   pointList = null;
		  if (state != null)
			   state = null;
		  if (modifiers != null)
			   modifiers = null;
		  if (effects != null ) {
			   clearChildren();
			   effects.recycle();
			   effects = null;
			   hitEffects.recycle();
			   hitEffects = null;
		  }
		  if (extraEffects != null) {
			  extraEffects.recycle();
			  extraEffects = null;
		  }
		  if (image != null)
			   image = null;
	 }

	 /**
	  * The copy starts at step 0 of the current sequence and at position 0,0, because its
	  * constructor loads the step using the copy's own zero position; frame index, flips and stats
	  * are not carried over.
	  */
	 Sprite cloneSprite() {
		  // A sprite with no image keeps the default render type in its copy.
		  Sprite copy = new Sprite(spriteId, moduleId, seqIndex);
		  copy.loop = loop;
		  if (image != null)
			   copy.setImage(image);
		  return copy;
	 }

	 /**
	  * Unions the rects of all entries of a frame into frameBox. Bit 1 of id mirrors the box in x
	  * around the given point and bit 2 mirrors it in y. A frame with no entries leaves an empty
	  * box at 0,0.
	  */
	 public void computeBounds(int frame, int x, int y, int id) {
		  int count = getFrameCount(frame);
		  frameBox[0] = frameBox[1] = frameBox[2] = frameBox[3] = 0;
		  if (count > 0) {
			   int minX = 0;
			   int minY = 0;
			   int w = 0;
			   int h = 0;
			   // The union starts from an empty box at 0,0, so the origin is always inside.
			   // Entries -4,-6,8,6 and 0,0,10,4 grow it to -4,-6,14,10; with x = 100, y = 200 and
			   // id 0 that becomes 96,194,14,10, and with id 1 the left edge is 100 - (-4 + 14) =
			   // 90.
			   for (int i = 0; i < count; i++) {
				    // getFrameRect overwrites frameBox on each pass, so the running union lives in
				    // the locals until the end.
				    getFrameRect(frameBox, i, frame);
				    int left = Math.min(minX, frameBox[0]);
				    int top = Math.min(minY, frameBox[1]);
				    w = Math.max(minX + w, frameBox[0] + frameBox[2]) - left;
				    h = Math.max(minY + h, frameBox[1] + frameBox[3]) - top;
				    minX = left;
				    minY = top;
			   }

			   if ((id & 1) != 0)
				    minX = x - (minX + w);
			   else
				    minX += x;
			   if ((id & 2) != 0)
				    minY = y - (minY + h);
			   else
				    minY += y;
			   frameBox[0] = (short)minX;
			   frameBox[1] = (short)minY;
			   frameBox[2] = (short)w;
			   frameBox[3] = (short)h;
		  }
	 }

	 /**
	  * A step with duration 3 is shown for 3 calls: setFrameAt loads 3, and the third decrement
	  * reaches 0. A duration of 0 acts like 1. A non-looping sequence stops with finished set,
	  * frameIndex one past the end and the last step's data kept; setFrameAt clears finished.
	  */
	 public void advanceAnim() {
		  if (moduleId == -1 || finished)
			   return;
		  frameTimer--;
		  if (frameTimer > 0)
			   return;
		  frameIndex++;
		  int start = seqStarts[moduleId][seqIndex];
		  int length = seqStarts[moduleId][seqIndex + 1] - start;
		  if (frameIndex >= length) {
			   if (loop)
				    frameIndex = 0;
			   else {
				    finished = true;
				    return;
			   }
		  }
		  tileId = tileData[moduleId][frameIndex + start] & 255;
		  frameTimer = frameTicks[moduleId][frameIndex + start] & 255;
		  offsetX = frameOffsets[moduleId][frameIndex + start << 1];
		  offsetY = frameOffsets[moduleId][(start + frameIndex << 1) + 1];
	 }

	 /**
	  * Subtracts one from effects.count(); the timer loops below likewise start after the head
	  * node, at effects.next.
	  */
	 int getChildCount() {
		  return effects.count() - 1;
	 }

	 /**
	  * Recycles the children of both lists and unlinks them from their heads. The heads remain, so
	  * both effects and hitEffects must be non-null.
	  */
	 void clearChildren() {
		  effects.recycleChildren();
		  effects.next = null;
		  hitEffects.recycleChildren();
		  hitEffects.next = null;
	 }

	 /**
	  * Moves by moveDx and moveDy but never past targetX and targetY. The sign of the move must
	  * point toward the target: with posX 10, targetX 4 and moveDx 6, min(4, 16) snaps straight to
	  * 4.
	  */
	 void clampPos() {
		  if (moveDx >= 0)
			   posX = (short)Math.min(targetX, posX + moveDx);
		  else
			   posX = (short)Math.max(targetX, posX + moveDx);
		  if (moveDy >= 0)
			   posY = (short)Math.min(targetY, posY + moveDy);
		  else
			   posY = (short)Math.max(targetY, posY + moveDy);
	 }

	 void onUpdate() {
	 }

	 /**
	  * Empties the queue, so pushStep starts again from the current position.
	  */
	 void resetSteps() {
		  pathPos = 0;
		  pathLen = 0;
	 }

	 /**
	  * Each call moves up to 6 units on each axis toward the point at pathPos: from 0,0 toward
	  * 16,4 it visits 6,4, then 12,4, then 16,4. Reaching a point moves pathPos on, and true is
	  * returned once the last point is reached or when pathDone is set. The queue must hold at
	  * least one point, and after true pathPos equals pathLen, so resetSteps or resetMove must run
	  * before the next call.
	  */
	 boolean stepMove() {
		  boolean done = true;
		  if (pathDone)
			   return done;
		  short x = pathX[pathPos * 2];
		  short y = pathX[pathPos * 2 + 1];
		  targetX = x;
		  targetY = y;
		  if (x >= posX)
			   moveDx = 6;
		  else
			   moveDx = -6;
		  if (y >= posY)
			   moveDy = 6;
		  else
			   moveDy = -6;
		  clampPos();
		  if (posX == x && posY == y) {
			   pathPos++;
			   if (pathPos >= pathLen)
				    return done;
		  }
		  // The walk sequence index is the direction itself, so sequences from 0 up must be the
		  // direction sequences; while state[14] is 1 the sequence is left unchanged.
		  int dir = GameCanvas.direction(posX, posY, x, y);
		  if (seqIndex != dir) {
			   if (state[14] == 1) {
				    int runDir = dir + 4;
			   } else {
				    setFrame(dir);
			   }
		  }
		  done = false;
		  return done;
	 }

	 /**
	  * Rewinds to the first queued point and clears pathDone, keeping the queue.
	  */
	 void resetMove() {
		  pathPos = 0;
		  pathDone = false;
	 }

	 /**
	  * Rebuilds stat modifiers 0 to 90 from the item entries 91 to 202; an item takes effect only
	  * when its entry is positive. For columns 1, 3 and 5 of the item's itemStats row, ids 3 and 5
	  * add GameCanvas.flagCells for that item, so several items sum, while other ids overwrite, so
	  * the last item wins.
	  */
	 void recalcStats() {
		  for (int i = 0; i < 91 ; i++){
			   modifiers[i] = 0;
		  }

		  for (int i = 91; i < 203; i++) {
	           int amount = modifiers[i];
			   if (amount <= 0) {
				    continue;
			   }
				
			   for (int j = 1; j <= 5; j += 2) {
			        int stat = GameCanvas.itemStats[i][j];
			        if (stat > 0) {

			        	if ( (stat >= 65) && (stat<=74) ) {
			        	    amount = GameCanvas.itemStats[i][j];
			        		modifiers[stat] = amount;
			        	}
				    	else if(stat == 5 || stat == 3) {
				        	amount = GameCanvas.flagCells[i - 91];
				        	modifiers[stat] += amount;
				        }
				    	else {
				    		amount = GameCanvas.itemStats[i][j + 1];
				    		modifiers[stat] = amount;
				    	}
			         }
		         }
		    }
        // Converts raw modifiers 1 to 64 in place. Ids 14, 16 and 18 are percentages of stats[8],
        // stats[53] and stats[54]: with stats[54] = 200 and modifiers[18] = 15 it stores 30. Case
        // 1 has no break and falls into case 18, so it is also a percentage of stats[54].
        int amount = -1;
        for (int j = 1; j < 65; j++) {
		   if (modifiers[j] == 0)
				continue;
		   switch (j) {
		       case 1:
		   	       int value = modifiers[j];
		 
		       case 18:
		   	       amount = (stats[54] * modifiers[j]) / 100;
		   	       break;
		        
		       case 9:
		       case 28:
		    	   break;

		       case 3:
		   	       amount = modifiers[j];
		   	       break;

		       case 5:
		   	       amount = modifiers[j];
		   	       break;

		       case 4:
		    	   stats[66] = 0;
		    	   break;
		            
		       case 16:
		   	       amount = (stats[53] * modifiers[j]) / 100;
		   	       break;

		       case 14:
		   	       amount = (stats[8] * modifiers[j]) / 100;
		   	       break;

		       default:
		   	       amount = modifiers[j];
		   	       break;
			}
			modifiers[j] = amount;
		}
	 }

	 /**
	  * Adds stats[67] * stats[62] / stats[5] to stats[2], capped at stats[4]; for example, 10 * 50
	  * / 100 adds 5. stats[5] must not be 0, and the division rounds toward zero.
	  */
	 void regenHp() {
		  stats[2] += (stats[67] * stats[62]) / stats[5];
		  stats[2] = Math.min(stats[2], stats[4]);
	 }

	 /**
	  * Zeroes the mark of every node after the head in both lists.
	  */
	 void clearTimers() {
		  for (TalentNode node = effects.next; node != null; node = node.next) {
			  node.mark = 0;
		  }
		  
		  for (TalentNode node = hitEffects.next; node != null; node = node.next) {
			  node.mark = 0;
		  }
	 }

	 /**
	  * Counts every positive mark down by one per call, stopping at 0.
	  */
	 void decayTimers() {
		  for (TalentNode node = effects.next; node != null; node = node.next) {
			   if (node.mark > 0)
				    node.mark--;
		  }
		  
		  for (TalentNode node = hitEffects.next; node != null; node = node.next) {
			   if (node.mark > 0)
				    node.mark--;
		  }
	}

	 /**
	  * Kind 0 looks value up in GameCanvas.questTable and inserts into effects, kind 1 uses
	  * GameCanvas.bonusRates and hitEffects, and any other kind does nothing. A failed lookup is
	  * retried with the fixed key 399900, and nothing is inserted only if that also fails; the
	  * node type comes from column 29 or 13 of the row found.
	  */
	 void spawnEffect(int value, int x, int kind, int parent) {
		 int row = 0;
		 switch(kind) {
		 case 0:
			 row = GameCanvas.indexOfValue(value, GameCanvas.questTable, 30);
			 if(row == -1) {
				 row = GameCanvas.indexOfValue(399900, GameCanvas.questTable, 30);
			 }
			 if(row >= 0) {
			        int type = GameCanvas.questTable[row][29];
				 TalentNode.insertNodeDefault(this.effects, row, value, x, 0, parent, type);
			 }
			 break;
		 case 1:
			 row = GameCanvas.indexOfValue(value, GameCanvas.bonusRates, 14);
			 if(row == -1) {
				 row = GameCanvas.indexOfValue(399900, GameCanvas.bonusRates, 14);
			 }
			 if(row >= 0) {
			        int type = GameCanvas.bonusRates[row][13];
				 TalentNode.insertNodeDefault(this.hitEffects, row, value, x, 0, parent, type);
			 }
			 break;
		 default:
			 break;
		 }
	}

	 /**
	  * Moves the sprite even when moduleId is -1 or the sequence is empty, in which case no step
	  * is loaded. frame wraps by the sequence length, so frame 7 in a 3-step sequence loads step
	  * 1; a negative frame gives a negative index, so frame must be at least 0.
	  */
	 void setFrameAt(int seq, int frame, int x, int y) {
		  posX = (short)x;
		  posY = (short)y;
		  if(moduleId != -1 ) {
		  int seqStart = seqStarts[moduleId][seq];
		  int seqLen = seqStarts[moduleId][seq + 1] - seqStart;
		  if (seqLen == 0)
			   return;
		  int index = frame % seqLen;
		  tileId = tileData[moduleId][seqStart + index] & 255;
		  frameTimer = frameTicks[moduleId][seqStart + index] & 255;
		  offsetX = frameOffsets[moduleId][seqStart + index << 1];
		  offsetY = frameOffsets[moduleId][(seqStart + index << 1) + 1];
		  frameIndex = index;
		  seqIndex = seq;
		  finished = false;
		  }
	 }

	 /**
	  * Uses the unmirrored box of the current frame at the sprite position and tests it against x,
	  * y, w, h through Rect.overlaps; it overwrites frameBox.
	  */
	 boolean hitTest(int x, int y, int w, int h) {
		  computeBounds(tileId, posX, posY, 0);
		  return com.game.core.ui.Rect.overlaps(x, y, w, h, frameBox[0], frameBox[1], frameBox[2], frameBox[3]);
	 }

	 void drawTile(Graphics graphics, int module, int x, int y, int transform) {
		 drawTileEffect(graphics, module, x , y , transform, -1);
	 }

	 /**
	  * Cuts module tileIdx from image, shrinks it to the image edges and draws it with the MIDP
	  * transform flip, anchored top-left (20 is Graphics.TOP | Graphics.LEFT). effectId must index
	  * the 11-entry table below, or be -1 to skip the overlay; the overlay builds a new image from
	  * the region on every call.
	  */
	 void drawTileEffect(Graphics graphics, int tileIdx, int drawX, int drawY, int flip, int effectId) {

		  switch (renderType) {

		  case RES_TYPE_IMG:
			   Image img = image;
			   short[] entries = frameEntries[moduleId];
			   short[] modules = tileRects[moduleId];
			   int rectIdx = tileIdx << 2;
			   int sx = modules[rectIdx + 1] & 65535;
			   int sy = modules[rectIdx] & 65535;
			   int w = modules[rectIdx + 2] & 65535;
			   int h = modules[rectIdx + 3] & 65535;
			   int dstX = drawX + offsetX;
			   int dstY = drawY + offsetY;
			   if (sx + w > imageWidth)
				    w = imageWidth - sx;
			   if (sy + h > imageHeight)
				    h = imageHeight - sy;
			   if (w > 0 && h > 0) {
				    graphics.drawRegion(img, sx, sy, w, h, flip, dstX, dstY, 20);
				    if(effectId != -1) {
				    	// draw the opaque pixels again as a white overlay whose alpha grows with effectId
				    	Image imageEx = Image.createImage(img, sx, sy, w, h, 0);
				    	int imgW = imageEx.getWidth();
				    	int imgH = imageEx.getHeight();
				    	int[] pixelData = new int[imgW * imgH];
				    	imageEx.getRGB(pixelData, 0, imgW, 0, 0, imgW, imgH);
				    	// Only pixels whose whole ARGB value is 0 are left as they are; every
				    	// other pixel is replaced.
				    	for(int index = 0; index < pixelData.length; index++) {
				    		final int[] ARGB8888_LUT = {0, 0x19000000, 0x32000000, 0x4C000000, 0x65000000, 0x7F000000, 0x98000000, 0xB1000000, 0xFF000000, 0xFF000000, 0xFF000000};
				    		if(pixelData[index] != 0x00000000) {
				    			pixelData[index] = -1;
				    			pixelData[index] += ARGB8888_LUT[effectId];
				    		}
				    	}
				    	graphics.drawRegion(Image.createRGBImage(pixelData, imgW, imgH, true), 0, 0, imgW, imgH, flip, dstX, dstY, 20);
				    }
			   }
			   break;

		  case RES_TYPE_PBG:
			   break;

		  }
	 }

	 /**
	  * Draws the given frame at x, y with flipFlags applied and stores effect for drawTileEffect.
	  * Unlike drawSprite, it does not move the anchor by the module size when mirrored; it only
	  * negates the entry offsets. resetClip restores a 320 by 480 clip.
	  */
	 void drawFrames(Graphics graphics, int x, int y, int frame, int effect, boolean resetClip) {
		  effectId = effect;
		  switch (renderType) {
		  case RES_TYPE_IMG:
			   Image img = image;
			   break;

		  case RES_TYPE_PBG:
			   break;
		  }
		  short entries[] = frameEntries[moduleId];
		  short first = tileStarts[moduleId][frame];
		  short end = tileStarts[moduleId][frame + 1];
		  for (int e = first; e < end; e += 4) {
			   short module = entries[e];
			   module &= 255;
			   int flags = entries[e + 3];
			   flags &= 255;
			   switch (renderType) {
			   case RES_TYPE_PBG:
				    break;

			   case RES_TYPE_IMG:
				    break;
			   }
			   int drawX = x + offsetX;
			   int drawY = y + offsetY;
			   if ((flipFlags & FLAG_FLIP_X) != 0) {
				    drawX -= entries[e + 2];
				    flags ^= FLAG_FLIP_X;
			   } else {
				    drawX += entries[e + 2];
			   }
			   if ((flipFlags & FLAG_FLIP_Y) != 0) {
				    drawY -= entries[e + 1];
				    flags ^= FLAG_FLIP_Y;
			   } else {
				    drawY += entries[e + 1];
			   }
			   int transform = 0;
			   switch (flags) {
			   case FLAG_FLIP_X:
				    transform = FLAG_FLIP_Y;
				    break;

			   case FLAG_FLIP_Y:
				    transform = FLAG_FLIP_X;
				    break;

			   case FLAG_FLIP_X | FLAG_FLIP_Y:
				    transform = FLAG_FLIP_X | FLAG_FLIP_Y;
				    break;
			   }
			   switch (renderType) {
			   case RES_TYPE_PBG:
				    break;

			   case RES_TYPE_IMG:
				    drawTileEffect(graphics, module, drawX, drawY, transform, effectId);
				    break;
			   }
		  }

		  if (resetClip)
			   graphics.setClip(0, 0, 320, 480);
	 }

	 public void drawFramesSimple(Graphics graphics, int x, int y, int frame, boolean resetClip) {
		  drawFrames(graphics, x, y, frame, -1, resetClip);
	 }

	 /**
	  * Draws through drawAndHit with no widget, so the focus check always lets a press show.
	  */
	 void drawRect(Graphics graphics, int rect[], int x, int y, int frameId, int btnMode) {
		  drawAndHit(graphics, null, rect, x, y, frameId, btnMode);
	 }

	 /**
	  * Draws frameId, or frameId + 1 as the pressed look, and tests the current touch against
	  * rect. Modes 0 and 1 hit inside rect as x, y, w, h with the edges excluded, and mode 0 never
	  * shows pressed. Modes 2 and 3 read rect as center x, top y, button width, hit width and hit
	  * height. Any other mode draws nothing.
	  */
	 public void drawAndHit(Graphics graphics, Widget widget, int rect[], int x, int y, int frameId, int btnMode) {
		  boolean touchHit = false;
		  int hitDir = 0;
		  int curSelWp = 0;
		  // a widget out of focus still reacts when its open parent has it selected
		  if (widget != null
				  && (widget.pendingId != -1 || Widget.focusedId >= 0 && widget.id != Widget.focusedId)) {
			   if (widget.parent != null && widget.parent.id == Widget.focusedId
					   && widget.parent.visibleCount > 0 && widget.parent.selectedId == widget.id)
				    curSelWp = 1;
		  } else {
			   curSelWp = 1;
		  }

		  switch (btnMode) {
		  case 0:
		  case 1:
		     {
			  int left = rect[0];
			  int top = rect[1];
			  int right = rect[0] + rect[2];
			  int bottom = rect[1] + rect[3];
		      touchHit = GameCanvas.touchX > left && GameCanvas.touchX < right && GameCanvas.touchY > top && GameCanvas.touchY < bottom;
			  hitDir = 1;
			  break;
		     }
		  case 2:
		  case 3:
		     {
		        // the hit area lies beside the button, on the side of the touch
		        int cx = rect[0];
		        int cy = rect[1];
		        int width = rect[2];
		        int hitWidth = rect[3];
		        int hitHeight = rect[4];
	                // For rect 100, 50, 40, 30, 20, a touch at x 130 tests 120 to 150 and gives
	                // hitDir 3, while a touch at x 70 tests 50 to 80 and gives hitDir 2. Since
	                // btnMode must equal hitDir, mode 2 presses only on the left and mode 3 only
	                // on the right.
	                int half = width / 2;
		        int dx = GameCanvas.touchX - cx;
		        int leftStart = cx - half - hitWidth;
		        int hitLeft = cx + half;
		        if (dx <= 0) {
		          hitLeft = leftStart;
		        }
		        int hitRight = hitLeft + hitWidth;
		        int hitBottom = cy + hitHeight;
		        touchHit = GameCanvas.touchX > hitLeft && GameCanvas.touchX < hitRight && GameCanvas.touchY > cy && GameCanvas.touchY < hitBottom;
		        hitDir = dx > 0 ? 3 : 2;
		        break;
		     }
		  default:
		       break;
		  }
		  switch(btnMode) {
		  case 0:
			   drawFrame(graphics, x, y, frameId);
			  break;
		  case 1:
		  case 2:
		  case 3:
			   // the pressed look is the next frame
			   if (touchHit && GameCanvas.pointerDown
					&& !GameCanvas.pointerMoved && btnMode == hitDir
					&& curSelWp != 0)
				    drawFrame(graphics, x, y, frameId + 1);
			   else 
				    drawFrame(graphics, x, y, frameId);
			   break;
		  default:
			   break;
		}
	}

	/**
	 * Packs x, y, w, h as the rect passed to drawAndHit; modes 2 and 3 read rect[4] as the hit
	 * height, so only modes 0 and 1 work through this overload.
	 */
	public void drawWithFrame(Graphics graphics, Widget widget, int x, int y, int w, int h, int frameX, int frameY, int frameId, int btnMode) {
		drawAndHit(graphics, widget, new int[] { x, y, w, h }, frameX, frameY, frameId, btnMode);
	}

	/** Width of the given module of this sprite's image. */
	int frameWidth(int module) {
		return tileRects[moduleId][(module << 2) + 2];
	}

	/**
	 * Reads the height as a signed short with no image check, unlike getModuleHeight.
	 */
	int frameHeight(int module) {
		return tileRects[moduleId][(module << 2) + 3];
	}

	/**
	 * Writes the entry's x and y offsets and its module's width and height into rect; entry counts
	 * entries of 4 shorts each from the frame's start.
	 */
	public void getFrameRect(short[] rect, int entry, int frame) {
		short[] entries = frameEntries[moduleId];
		int e = tileStarts[moduleId][frame] + entry * 4;
		short module = entries[e];
		short[] modules = tileRects[moduleId];
		rect[0] = entries[e + 2];
		rect[1] = entries[e + 1];
		rect[2] = modules[module * 4 + 2];
		rect[3] = modules[module * 4 + 3];
	}


}
