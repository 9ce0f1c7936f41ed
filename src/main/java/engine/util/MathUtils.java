/*
 * Gives min plus a random offset below |max - min|, or min when equal.
 */
package engine.util;

import java.util.Random;

public class MathUtils {
	static Random random = new Random();

	public static int getRandom(int min, int max) {
		if (max != min)
			return min + Math.abs(random.nextInt() % Math.abs(max - min));
		else
			return min;
	}

}
