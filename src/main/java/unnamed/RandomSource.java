/*
 * Pool entry of kind 23 holding a java.util.Random, seeded by the caller or from the clock.
 */
package unnamed;

import java.util.Random;

public final class RandomSource extends PoolEntry {
 public Random random;
 public RandomSource() {
 this((int) System.currentTimeMillis());
 }
 public RandomSource(int seed) {
 super((byte) 23);
 this.random = new Random(seed);
 }
}
