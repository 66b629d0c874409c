/*
 * Checks OtaCheckGate: only one thread holds it at a time, a forced caller waits for the holder
 * for up to waitMs, and it remembers when an install was launched.
 */
package com.eltavo.player.service

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OtaCheckGateTest {
    @Test
    fun oneHolderAtATimeAndAForcedCallerWaitsForIt() {
        // shared is process-wide, so the test ends with the gate released.
        val gate = OtaCheckGate.shared
        val other = Executors.newSingleThreadExecutor()
        try {
            assertTrue(gate.enter(forced = false))
            assertFalse("second holder", other.submit<Boolean> { gate.enter(forced = false) }.get())
            // With waitMs 50, a forced caller gives up with false while the main thread still
            // holds the gate.
            assertFalse("forced, after its wait", other.submit<Boolean> { gate.enter(forced = true, waitMs = 50) }.get())

            val forced = other.submit<Boolean> { gate.enter(forced = true) }
            Thread.sleep(100)
            assertFalse("still waiting", forced.isDone)
            gate.exit()
            assertTrue(forced.get(5, TimeUnit.SECONDS))

            // Holding is per thread: the executor's single thread now holds, so the main thread's
            // exit leaves the gate busy until that same thread exits.
            gate.exit()
            assertTrue("exit without holding does nothing", gate.busy)
            other.submit { gate.exit() }.get()
            assertFalse(gate.busy)
        } finally {
            other.shutdownNow()
        }
    }

    @Test
    fun theInstallWindowHoldsItsStartAndExcludesItsEnd() {
        val gate = OtaCheckGate()
        assertFalse("none recorded", gate.installJustLaunched(1_000))
        gate.noteInstallLaunched(1_000)
        assertTrue(gate.installJustLaunched(1_000))
        // The window includes the launch time and ends 120,000 ms later, with that end excluded.
        assertFalse(gate.installJustLaunched(121_000))
        assertFalse("before the launch", gate.installJustLaunched(999))
    }
}
