/*
 * Holds the fixed table of level definitions, each giving a heavy count and size factors for its
 * safe and reset obstacles.
 */
package org.dormevo.relatilt

object Levels {
    /**
     * Six entries whose array lengths differ from level to level; the first leaves its reset-size
     * array empty.
     */
    val levels = listOf(
        Level(heavyCount = 2, safeObstacleSizes = floatArrayOf(1.0f),  resetObstacleSizes = floatArrayOf()),
        Level(heavyCount = 3, safeObstacleSizes = floatArrayOf(1.15f, 1.10f), resetObstacleSizes = floatArrayOf(0.9f)),
        Level(heavyCount = 4, safeObstacleSizes = floatArrayOf(1.00f, 1.20f), resetObstacleSizes = floatArrayOf(1.0f)),
        Level(heavyCount = 3, safeObstacleSizes = floatArrayOf(1.30f, 1.00f, 1.10f), resetObstacleSizes = floatArrayOf(0.9f)),
        Level(heavyCount = 5, safeObstacleSizes = floatArrayOf(1.10f, 1.20f, 0.90f), resetObstacleSizes = floatArrayOf(1.0f, 1.0f)),
        Level(heavyCount = 6, safeObstacleSizes = floatArrayOf(1.00f, 1.00f, 1.00f, 1.00f), resetObstacleSizes = floatArrayOf(1.10f, 0.90f)),
    )
}
