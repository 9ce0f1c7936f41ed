/*
 * Moves a Sprite each frame along one of three paths: none, which only plays the sprite's own
 * animation and ends when the sprite finishes or after a frame count; a straight line; or a
 * parabola through the start and target points. draw paints the sprite, counts the frame and calls
 * step. For moving paths, step advances the current Point through moveOnce and accelerate, then
 * re-anchors the sprite. The current Point passed to a constructor is stored, not copied, and is
 * moved in place, so the caller's object changes as the mover runs.
 */
package me.gall.game;

import javax.microedition.lcdui.Graphics;

public class TrailMover implements Refreshable {
	/**
	 * Filled only by computeCoefficients for parabolic paths; it stays null for the other types.
	 */
	public long[] coefficients = null; // 抛物线轨迹参数
	public static final int TRAIL_TYPE_NONE = 0; // 固定轨迹
	public static final int TRAIL_TYPE_LINE = 1; // 直线轨迹
	public static final int TRAIL_TYPE_PARALOLA = 2; // 抛物线轨迹
	private int trailType = TRAIL_TYPE_NONE; // 轨迹类型
	private boolean finished = false; // 是否完成
	private int offsetX = 0;// 终点x轴方向和当前位置X轴的距离
	private int offsetY = 0;// 终点y轴方向和当前位置Y轴的距离
	private int speed = 10; // 速度值
	TrailMover next = null; // 指向下一个轨迹

	public static final int SPEED_TYPE_UNIFORM = 0; // 匀速
	public static final int SPEED_TYPE_REDUCTION = -1; // 减速
	public static final int SPEED_TYPE_UP = 1;// 加速
	private int speedType = SPEED_TYPE_UNIFORM; // 移动速度模式
	private Sprite sprite; // 要移动的元素

	/**
	 * draw increments this before step, so a duration of 3 ends on the third draw.
	 */
	private int frameCount = 0;

	private com.game.core.ui.Point current;// 精灵当前位置
	private com.game.core.ui.Point target;// 移动到的目标点
	private int duration = 0; // 如果是静态行走 是固定时间 0 表示动画走完

	public TrailMover(Sprite source, int index, com.game.core.ui.Point from,
			com.game.core.ui.Point to, int ticks) {
		// 由起点和终点构造路径精灵
		PathSprite path = new PathSprite(1, ticks, 0);
		// current and target stay null and the type stays NONE, so step never touches them, and
		// the mover ends when the path sprite reports finished.
		path.bind(source, index, from.x, from.y, to.x, to.y);
		this.sprite = path;
	}
	
	public TrailMover(Sprite sprite, com.game.core.ui.Point current) {
		this.sprite = sprite;
		this.current = current;
		// target is the same object as current; with type NONE it is never used to move.
		this.target = current;
		this.sprite.setAnchor(this.current.x, this.current.y);
	}
	
	public TrailMover(Sprite sprite,com.game.core.ui.Point current,int duration)
	{
		this.sprite = sprite;
		this.current = current;
		this.target = current;
		this.sprite.setAnchor(this.current.x, this.current.y);
		this.duration = duration;
	}
	/**
	 * 
	 * @param sprite
	 * @param current
	 *            精灵目前位置
	 * @param speed
	 *            精灵的移动速度
	 * @param range
	 *            精灵移动的随机范围
	 */
	public TrailMover(Sprite sprite, com.game.core.ui.Point current, int speed, int range) {
		// 速度随机
		int sp = GameCanvas.randomBetween(1, speed + 1);
		// 精灵目标
		this.sprite = sprite;
		// 随机X轴值
		int randomX = GameCanvas.randomBetween(0, range * 2);
		// offsetX is range minus a random value drawn between 0 and 2*range, so range 10 with a
		// draw of 3 gives 7.
		this.offsetX = range - randomX;
		// 随机Y轴值
		int randomY = GameCanvas.randomBetween(0, range * 2);
		this.offsetY = range - randomY;
		// 目标坐标点
		this.target = new com.game.core.ui.Point();
		// 精灵移动到的X轴位置
		target.setX(current.x + offsetX);
		// 精灵移动到的Y轴位置
		target.setY(current.y + offsetY);
		// 当前位置
		this.current = current;
		// 设置Sprite的anchor
		this.sprite.setAnchor(this.current.x, this.current.y);
		// 随机速度值
		this.speed = 100 / sp;
		// 直线轨迹
		this.trailType = TRAIL_TYPE_LINE;
	}


	/**
	 * 直线路径
	 * 
	 * @param sprite
	 *            移动的精灵
	 * @param current
	 *            精灵的当前位置
	 * @param speed
	 *            精灵的移动速度
	 * @param target
	 *            目标点相对当前位置的偏移
	 */
	public TrailMover(Sprite sprite, com.game.core.ui.Point current, int speed,
			com.game.core.ui.Point target) {
		this.sprite = sprite;
		// X轴偏移
		this.offsetX = target.x;
		// Y轴偏移
		this.offsetY = target.y;
		this.target = new com.game.core.ui.Point();
		// 精灵移动到的X轴位置
		this.target.setX(current.x + offsetX);
		// 精灵移动到的Y轴位置
		this.target.setY(current.y + offsetY);
		// 当前位置
		this.current = current;
		// 设置Sprite的anchor
		this.sprite.setAnchor(this.current.x, this.current.y);
		// 速度值
		this.speed = 100 / speed;
		// 轨迹
		this.trailType = TRAIL_TYPE_LINE;
	}

	public TrailMover(Sprite sprite, com.game.core.ui.Point current, com.game.core.ui.Point target) {
		// 随机抛物线系数
		this(sprite, current, target, GameCanvas.randomBetween(0, 2) == 0 ? 1 << GameCanvas.randomBetween(6, 13) : -(1 << GameCanvas.randomBetween(6, 13)));
	}
	
	public TrailMover(Sprite sprite,com.game.core.ui.Point current,com.game.core.ui.Point target,int factor)
	{
		this.sprite = sprite;
		// X轴方向的距离
		this.offsetX = target.x - current.x;
		// Y轴方向的距离
		this.offsetY = target.y - current.y;
		this.target = target;
		this.current = current;
		//计算抛物线系数
		this.computeCoefficients(factor);
		this.trailType = TRAIL_TYPE_PARALOLA;
		// 设置Sprite的anchor
		this.sprite.setAnchor(this.current.x, this.current.y);
	}
	
	/**
	 * The coefficients make y*d = x*x*d/a + b*x + c, which is the straight line from current to
	 * target plus (x - current.x)(x - target.x)/factor. So y equals current.y at current.x and
	 * target.y at target.x. The sign of factor picks the side of the bulge, and a larger magnitude
	 * flattens it. target.x must differ from current.x, since coefficients[3] is the divisor in
	 * solveY.
	 */
	private void computeCoefficients(int factor)
	{
		this.coefficients = new long[4];
		//系数0 = 二次项系数
		this.coefficients[0] = factor;
		//系数1 = 一次项系数
		this.coefficients[1] =  -(this.current.y - this.target.y) - (this.current.x + this.target.x) * (this.target.x - this.current.x)/factor;
		//系数2 = 常数项
		this.coefficients[2] =   this.current.y * this.target.x - this.target.y * this.current.x + this.current.x * this.target.x * (this.target.x - this.current.x)/factor;
		//系数3 = X轴方向的总距离
		this.coefficients[3] = this.target.x - this.current.x;
	}
	
	private void step() {
		switch (trailType) {
		case TRAIL_TYPE_NONE:
			if ((duration == 0 && sprite.finished) || (duration!=0 && frameCount >= duration))
				finished = true;
			else
				sprite.update();
			break;
		case TRAIL_TYPE_LINE:
		case TRAIL_TYPE_PARALOLA:
			// The finished check runs before this frame's move, so the flag is set one step after
			// the point arrives.
			if (current.x == target.x && current.y == target.y) {
				finished = true;
			}
			moveOnce();
			sprite.update();
			sprite.setAnchor(this.current.x, this.current.y);
			break;
		default:
			break;
		}
	}

	private void moveOnce() {
		int new_x = accelerate(offsetX, current.x, target.x, speedType, speed);
		int new_y = 0;
		//是否是抛物线
		if(this.trailType == TRAIL_TYPE_PARALOLA)
		{
			new_y = solveY(coefficients[0],coefficients[1],coefficients[2],coefficients[3],current.x);
			// Integer division can leave y off the target, so y is snapped to it once x arrives.
			if(new_x == target.x)
				new_y = target.y;
		}
		else
			new_y = accelerate(offsetY, current.y, target.y, speedType, speed);
		current.setX(new_x);
		current.setY(new_y);
	}
	public int solveY(long a,long b,long c,long d,int x)
	{
		//y = (x * x * d / a + b * x + c) / d
		long a1 = x * x * d / a;
		long a2 = x * b;
		return (int) ((a1 + a2 + c)/d);
	}
	

	public int accelerate(int offset, int currPoint, int destPoint, int speedType, int speed) {
		int val = 0;
		switch (speedType) {
		case SPEED_TYPE_UNIFORM:
			if (offset < 0) { // 向左或向上运动
				// (offset<<16)/100*speed>>16 is offset*speed/100 in 16.16 fixed point, so offset
				// must stay within ±32767 for the shift to fit in an int. A step that rounds to 0
				// becomes ±1 so the point always progresses, and the clamp stops it at destPoint.
				val = (offset << 16) / 100 * speed >> 16;
				currPoint += val == 0 ? -1 : val;
				if (currPoint < destPoint) {
					currPoint = destPoint;
				}
				val = currPoint;
			} else if (offset > 0) { // 向右或向下运动
				val = (offset << 16) / 100 * speed >> 16;
				currPoint += val == 0 ? 1 : val;
				if (currPoint > destPoint) {
					currPoint = destPoint;
				}
				val = currPoint;
			}
			break;

		case SPEED_TYPE_UP:
			if (offset < 0) { // 向左或向上运动
				// The step grows with the distance already covered (offset minus what remains),
				// plus 1 so that the first step moves.
				val = ((offset - (destPoint - currPoint)) << 16) / 100 * speed >> 16;
				currPoint += val - 1;
				if (currPoint < destPoint) {
					currPoint = destPoint;
				}
				val = currPoint;
			} else if (offset > 0) { // 向右或向下运动
				val = ((offset - (destPoint - currPoint)) << 16) / 100 * speed >> 16;
				currPoint += val + 1;
				if (currPoint > destPoint) {
					currPoint = destPoint;
				}
				val = currPoint;
			}
			break;

		case SPEED_TYPE_REDUCTION:
			// The step is a fraction of the remaining distance plus 1, so moves shrink near
			// destPoint.
			val = ((destPoint - currPoint) << 16) / 100 * speed >> 16;
			if (offset < 0) { // 向左或向上运动
				currPoint += val - 1;
				if (currPoint < destPoint) {
					currPoint = destPoint;
				}
				val = currPoint;
			} else if (offset > 0) { // 向右或向下运动
				currPoint += val + 1;
				if (currPoint > destPoint) {
					currPoint = destPoint;
				}
				val = currPoint;
			}
			break;
		}
		// With offset 0, no branch moves the point, so currPoint is returned unchanged.
		val = currPoint;
		return val;
	}

	public void draw(Graphics g) {
		// Draws before stepping, so each frame shows the position from the previous step.
		sprite.drawSprite(g, 0, 0);
		frameCount++;
		step();
	}

	public boolean isFinished() {
		return finished;
	}	

	/**
	 * Returns the live target Point, which moving code may share with callers.
	 */
	public com.game.core.ui.Point getTarget() {
		return this.target;
	}

}
