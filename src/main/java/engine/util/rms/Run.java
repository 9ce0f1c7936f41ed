/*
 * Pooled queue entry that asks a Repository to save one record, or all records when id is 0;
 * equality compares the target by identity and the id.
 */
package engine.util.rms;

import engine.util.pool.Poolable;

public class Run implements Poolable, Runnable {

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Run) {
			Run r = (Run) obj;
			return target == r.target && id == r.id;
		}
		return false;
	}

	@Override
	public void reset() {
		target = null;
	}

	@Override
	public void run() {
		target.save(id);
	}

	int id;
	Repository target;

}
