/*
 * Describes one level by its heavy count and obstacle sizes.
 */
package org.dormevo.relatilt

data class Level(
    val heavyCount: Int,
    val safeObstacleSizes: FloatArray = floatArrayOf(),
    val resetObstacleSizes: FloatArray = floatArrayOf()
)
