/*
 * Pins two pure helpers: the wait CaptureThrottle sets before the next capture from the cost of
 * the last one, and the target index DpadGeometry picks for a direction.
 */
package com.eltavo.player.remote

import org.junit.Assert.assertEquals
import org.junit.Test

class PacingTest {
    @Test
    fun captureGapFollowsItsCostWithinBounds() {
        // 200 ms of cost gives 600, three times it, but 50 and 500 give 350 and 1200 rather than
        // 150 and 1500.
        assertEquals(600, CaptureThrottle.nextDelayMs(200))
        assertEquals(350, CaptureThrottle.nextDelayMs(50))
        assertEquals(1200, CaptureThrottle.nextDelayMs(500))
    }

    @Test
    fun dpadPicksTheNearestTargetInTheCone() {
        // y grows downward: from (100,0), UP finds (100,-100) and DOWN finds (100,100); no target
        // has negative x, so LEFT from the origin gives -1.
        val targets = listOf(intArrayOf(130, 0), intArrayOf(100, -100), intArrayOf(60, -90), intArrayOf(100, 100))
        assertEquals(1, DpadGeometry.pick(100, 0, targets, DpadGeometry.UP))
        assertEquals(0, DpadGeometry.pick(0, 0, targets, DpadGeometry.RIGHT))
        assertEquals(3, DpadGeometry.pick(100, 0, targets, DpadGeometry.DOWN))
        assertEquals(-1, DpadGeometry.pick(0, 0, targets, DpadGeometry.LEFT))
        assertEquals("ties keep the earlier", 0, DpadGeometry.pick(0, 0, listOf(intArrayOf(10, 10), intArrayOf(10, -10)), DpadGeometry.RIGHT))
    }
}
