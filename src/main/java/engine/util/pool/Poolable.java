package engine.util.pool;

/**
 * An object that Pools hands out again after free; reset clears it for the next user.
 */
public interface Poolable {
	/**
	 * Pools.free calls this before the object goes back into its pool.
	 */
	public void reset();
}
