package com.eltavo.player.util

import kotlin.collections.ArrayDeque

/**
 * Rate-limits renderer recovery so a recovery that keeps failing can't loop.
 *
 * Allows at most [maxPerWindow] recoveries per [windowMs] per key, then
 * suppresses further recovery until old entries age out of the window.
 *
 * [now] is injectable so the window logic can be driven without wall-clock sleeps.
 */
class RendererRecovery(
    private val maxPerWindow: Int = 3,
    private val windowMs: Long = 60_000L,
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val hits = HashMap<String, ArrayDeque<Long>>()

    /** True when [key] may recover now (and the attempt is recorded); false once the
     *  per-window budget is spent, until old entries age out of the window. */
    @Synchronized
    fun allow(key: String): Boolean {
        // The default clock is monotonic nanoTime, so wall-clock changes cannot open or close the
        // window.
        val t = now()
        val q = hits.getOrPut(key) { ArrayDeque() }
        // drop recoveries that have aged out of the window
        while (q.isNotEmpty() && t - q.first() >= windowMs) q.removeFirst()
        // A refused attempt is not recorded, so repeated refusals never push the window further
        // out.
        if (q.size >= maxPerWindow) return false
        q.addLast(t)
        return true
    }
}
