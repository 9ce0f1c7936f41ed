package engine.util.pool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One pool of free objects per class. obtain creates an object through its public no-argument
 * constructor when the pool is empty; free resets a Poolable and keeps it for the next obtain.
 * Both are synchronized, since background saves obtain and free from their own thread.
 */
public class Pools {
	/**
	 * Keyed by the exact runtime class, so each subclass has a pool of its own.
	 */
	private static final HashMap<Class, ArrayList<Object>> pools = new HashMap<Class, ArrayList<Object>>();

	@SuppressWarnings("unchecked")
	public static synchronized <T> T obtain(Class<T> type) {
		ArrayList<Object> free = pools.get(type);
		if (free != null && !free.isEmpty()) {
			// Takes the most recently freed object first.
			return (T) free.remove(free.size() - 1);
		}
		try {
			// Needs a public no-argument constructor; any failure comes out as a RuntimeException.
			return type.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create " + type.getName(), e);
		}
	}

	public static synchronized void free(Object object) {
		// Objects that are not Poolable go back into the pool without a reset.
		if (object instanceof Poolable) {
			((Poolable) object).reset();
		}
		// Freeing null throws NullPointerException here.
		ArrayList<Object> free = pools.get(object.getClass());
		if (free == null) {
			free = new ArrayList<Object>();
			pools.put(object.getClass(), free);
		}
		free.add(object);
	}
}
