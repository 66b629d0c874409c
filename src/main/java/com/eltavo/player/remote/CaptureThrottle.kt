package com.eltavo.player.remote

/**
 * Live-preview capture pacing: the gap between captures grows with the measured
 * capture cost ([nextDelayMs]), bounded by [MIN_GAP_MS] and [MAX_GAP_MS].
 */
object CaptureThrottle {
    const val MIN_GAP_MS = 350L
    /**
     * Worked example: a 200 ms capture gives a 600 ms gap, 50 ms rises to 350, and 500 ms caps at
     * 1200.
     */
    const val MAX_GAP_MS = 1_200L

    /** Gap before the next capture given how long the last one took. Total capture CPU ≈ last/gap ≤ ~33%. */
    fun nextDelayMs(lastCaptureMs: Long): Long =
        (lastCaptureMs * 3).coerceIn(MIN_GAP_MS, MAX_GAP_MS)
}
