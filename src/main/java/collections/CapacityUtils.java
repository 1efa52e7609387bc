/*
 * Sizes hash maps before they are filled.
 */
package collections;

final class CapacityUtils {
    private static final int MAX_POWER_OF_TWO = 1 << 30;

    private CapacityUtils() {
    }

    /** A HashMap capacity that holds expectedSize entries at load factor 0.75 without rehash. */
    static int mapCapacity(int expectedSize) {
        // Very large sizes return Integer.MAX_VALUE rather than divide close to the int limit.
        if (expectedSize >= MAX_POWER_OF_TWO) {
            return Integer.MAX_VALUE;
        }
        // Example: 12 expected gives 12 / 0.75 = 16, plus 1 = 17, which keeps 12 entries under the
        // 0.75 threshold.
        return (int) (expectedSize / 0.75f) + 1;
    }
}
