package com.eltavo.player.remote

/** Geometry for 2D D-pad cursor movement. */
object DpadGeometry {
    const val UP = 0
    const val DOWN = 1
    const val LEFT = 2
    const val RIGHT = 3

    /**
     * Index of the best next target from (fromCx, fromCy) in [dir] among [candidates]
     * (each as [cx, cy]). Only targets in the 45° cone of that direction count; the
     * score is the along-axis distance plus twice the cross-axis distance. Returns -1
     * if nothing lies that way.
     */
    fun pick(fromCx: Int, fromCy: Int, candidates: List<IntArray>, dir: Int): Int {
        var best = -1
        var bestScore = Long.MAX_VALUE
        for (i in candidates.indices) {
            // Widened to Long so the doubled cross distance and the score cannot overflow Int.
            val dx = (candidates[i][0] - fromCx).toLong()
            val dy = (candidates[i][1] - fromCy).toLong()
            val ax = kotlin.math.abs(dx)
            val ay = kotlin.math.abs(dy)
            val inCone = when (dir) {
                // The >= admits exact diagonals, so a diagonal target falls in the cone of both
                // neighbouring directions.
                UP -> dy < 0 && ay >= ax
                DOWN -> dy > 0 && ay >= ax
                LEFT -> dx < 0 && ax >= ay
                RIGHT -> dx > 0 && ax >= ay
                else -> false
            }
            if (!inCone) continue
            val alongRun = if (dir == DOWN || dir == UP) ay else ax
            val cross = if (dir == DOWN || dir == UP) ax else ay
            // Worked example: for UP with dx = 30 and dy = -100 the score is 100 + 30 * 2 = 160.
            val score = alongRun + cross * 2L
            // The strict upper bound keeps the earlier index when scores tie.
            if (score in 1 until bestScore) {
                bestScore = score
                best = i
            }
        }
        return best
    }
}
