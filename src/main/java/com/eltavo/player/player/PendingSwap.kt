package com.eltavo.player.player

/**
 * Decides whether incoming content should be deferred to the next slide boundary rather than
 * swapped immediately.
 */
object PendingSwap {
    /** Deadline for a deferred swap, in milliseconds. */
    const val DEADLINE_MS = 60_000L

    /**
     * Return true if the incoming swap should be queued (deferred to the next slide boundary) rather
     * than applied immediately.
     *
     * Wall-follower mode always swaps immediately.
     */
    fun shouldDefer(
        isRunning: Boolean,
        wallFollower: Boolean,
        hasContentOnScreen: Boolean,
        currentlyPlayingId: String?,
        newContentIds: List<String>,
        // A changed interrupt always swaps immediately.
        interruptChanged: Boolean = false,
        // Default MAX_VALUE keeps the single-item check below inactive for callers that don't pass it.
        outgoingCount: Int = Int.MAX_VALUE,
    ): Boolean {
        // This check comes before the running and on-screen checks, so an interrupt change is
        // never deferred.
        if (interruptChanged) return false
        if (!isRunning || wallFollower || !hasContentOnScreen) return false
        if (currentlyPlayingId == null) return false
        if (newContentIds.isEmpty()) return false
        // With at most one outgoing item there is nothing to slide between, so swap immediately.
        if (outgoingCount <= 1) return false
        // Deferral happens only when the playing item is dropped from the new list. If it
        // survives, the swap is immediate.
        return currentlyPlayingId !in newContentIds
    }
}
