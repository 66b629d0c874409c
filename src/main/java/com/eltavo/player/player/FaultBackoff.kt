package com.eltavo.player.player

import com.eltavo.player.util.WebViewRetryPolicy

/**
 * State for the crash-loop backoff on player faults.
 *
 * A fault inside [healthyMs] after the previous fault's retry delay
 * escalates the delays via [WebViewRetryPolicy]; a fault after a
 * healthy stretch starts the streak over.
 */
class FaultBackoff(private val healthyMs: Long = 60_000L) {
    private var attempt = 0
    private var lastAtMs: Long? = null
    private var lastWaitMs = 0L

    /** Register a fault at [nowMs]; returns the delay before retrying.
     *  A fault within the healthy window after the preceding retry
     *  continues the streak; one after a quiet stretch starts fresh at
     *  the first delay. */
    fun next(nowMs: Long): Long {
        val prev = lastAtMs
        // With lastWaitMs 2000 and healthyMs 60000, a fault 62001 ms or more after the previous
        // one resets the streak. A fault exactly 62000 ms after it still escalates.
        if (prev == null || nowMs - prev > lastWaitMs + healthyMs) attempt = 0
        attempt += 1
        lastAtMs = nowMs
        // The wait is stored so the next call's window counts from the end of this retry delay.
        lastWaitMs = WebViewRetryPolicy.delayMsFor(attempt)
        return lastWaitMs
    }
}
