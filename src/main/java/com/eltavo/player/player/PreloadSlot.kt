package com.eltavo.player.player

/**
 * Remembers the path of the one item parked (preloaded) ahead, and resolves a later request for
 * that path into a [Claim].
 */
class PreloadSlot {

    /** The path the parked item was stored under, or null when nothing is parked. */
    private var parkedPath: String? = null

    /** Whether [path] is the currently parked item. */
    fun isParked(path: String): Boolean = parkedPath == path

    /**
     * How a requested item can be obtained: COLD when it is not parked, WARM when it is parked,
     * WARM_NEEDS_PREPARE when it is parked but the player is idle.
     */
    enum class Claim { COLD, WARM, WARM_NEEDS_PREPARE }

    /**
     * Resolve a request for [path] to a [Claim]. Test-and-clear: a warm claim forgets the parked
     * path, so [isParked] of the same path is false afterwards.
     */
    fun claim(path: String, playerIsIdle: Boolean): Claim = if (parkedPath == path) {
        // Cleared before returning, so a second claim of the same path resolves COLD.
        parkedPath = null
        // An idle player holds the parked item unprepared, so the caller must still prepare it.
        if (playerIsIdle) Claim.WARM_NEEDS_PREPARE else Claim.WARM
    } else Claim.COLD

    /** Nothing is parked. */
    fun clear() { parkedPath = null }

    /** Forget the parked item; a later request for it resolves to [Claim.COLD]. */
    fun fail() { parkedPath = null }

    /** Park an item under [path]. */
    fun park(path: String) { parkedPath = path }
}
