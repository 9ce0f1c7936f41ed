package me.gall.game;

/**
 * A sprite that carries one frame of another sprite along a straight path: a Backdrop of entries
 * with no background, each moving over duration ticks once delay ticks have passed. TrailMover
 * moves it as a trail of its own.
 */
public class PathSprite extends Backdrop {
	private final int delay;

	public PathSprite(int capacity, int duration, int delay) {
		// -1 where Backdrop takes its background, meaning this sprite has none.
		super(capacity, duration, -1);
		this.delay = delay;
	}

	/** Frame index of source (-1: its own animation) goes from (fromX, fromY) to (toX, toY). */
	public void bind(Sprite source, int index, int fromX, int fromY, int toX, int toY) {
		// Every bound frame waits this sprite's same delay before it moves.
		addEntry(source, index, fromX, fromY, toX, toY, delay, 0, 0, 0);
	}
}
