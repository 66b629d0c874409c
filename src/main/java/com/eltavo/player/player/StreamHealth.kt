package com.eltavo.player.player

/**
 * Per-slot liveness watchdog. Combines the two stall detectors (READY-stuck +
 * BUFFERING-stuck, [PlaybackStall]) and the backoff ([FaultBackoff]) into one
 * machine that a host poll tick drives.
 *
 * It REPORTS a recovery (with the next backoff value) to the host via
 * [onRecover]; the host owns the actual reconnect.
 * [pending] then suppresses a second watchdog recovery until reconnect() clears
 * it, so a fresh attempt is given a full window to come up before the next one.
 *
 *     observe(now, state, ready, frames, pos) → true when a stall was just caught
 *     error(now)                              → host onPlayerError fallback
 *     reconnected()                           → call when the fresh attempt is up
 *     reset()                                 → on transfer / fresh stream
 */
class StreamHealth(
    private val onRecover: (backoff: Long, reason: String) -> Unit,
    readyStallMs: Long = 10000L,
    bufferingStallMs: Long = 30000L,
) {
    private var pending = false
    private val stall = PlaybackStall(readyStallMs, bufferingStallMs)
    private val backoff = FaultBackoff()

    /** Playback error (onPlayerError) — recover unless one is already pending. */
    fun error(nowMs: Long) = recover(nowMs, "error")

    /** Each poll tick while playing; true when a stall is caught. */
    fun observe(nowMs: Long, state: Int, playWhenReady: Boolean, renderedFrames: Long?, positionMs: Long): Boolean {
        // While a recovery is pending the stall detector is not ticked, so the fresh attempt is
        // never judged before reconnected() or reset() clears the flag.
        if (pending) return false
        // Rendered frames are preferred as the progress signal; position is used only when no
        // frame count is available.
        val progress = renderedFrames ?: positionMs
        val stalled = stall.tick(nowMs, state, playWhenReady, progress)
        if (!stalled) return false
        recover(nowMs, "stall")
        return true
    }

    fun reconnected() {
        pending = false
        stall.reset()
    }

    fun reset() {
        pending = false
        stall.reset()
    }

    private fun recover(nowMs: Long, reason: String) {
        if (pending) return
        // Set before calling onRecover, so an error or stall raised from inside that callback is
        // ignored instead of starting a second recovery.
        pending = true
        stall.reset()
        // The backoff is never reset in this class, so the delay keeps advancing across
        // recoveries, including after reset().
        onRecover(backoff.next(nowMs), reason)
    }
}
