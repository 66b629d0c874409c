/*
 * Tracks the handover of one hidden spare as plain fields. The draw (onDrawn) and the show request
 * (requestShow) may arrive in either order, and whichever comes second learns that the other
 * already happened. reveal takes a snapshot of the token and of any skip recorded while hidden,
 * then resets everything. Nothing here is synchronized or volatile.
 */
package com.eltavo.player.player

/**
 * The spare's handover, as pure state. [token] identifies the spare build
 * currently tracked, so callbacks for any other build are ignored.
 */
class SpareBundleState {
    var token: String? = null
        private set
    var key: String? = null
        private set
    var drawn = false
        private set
    var waiting = false
        private set

    private var skipAsked = false
    private var skipReason: String? = null

    /** Starts tracking a new spare build, dropping any previous one. */
    fun build(t: String, k: String) {
        // Clearing first keeps the drawn, waiting and skip state of an earlier build from leaking
        // into the new one.
        clear()
        token = t
        key = k
    }

    /**
     * Null never matches, even when no build is tracked and token is itself null.
     */
    fun isFor(t: String?): Boolean = t != null && t == token

    /** Returns whether a caller is already waiting to be shown. */
    fun onDrawn(t: String?): Boolean {
        if (!isFor(t)) return false
        drawn = true
        // True means requestShow already ran, so the caller can reveal now.
        return waiting
    }

    /** Records a skip requested while the spare is hidden; returns whether it
     *  belongs to this spare. */
    fun onSkipWhileHidden(t: String?, reason: String?): Boolean {
        if (!isFor(t)) return false
        if (!skipAsked) { // the first reason is kept
            skipAsked = true
            skipReason = reason
        }
        return true
    }

    /** The spare's token and any skip recorded while it was hidden. */
    data class Revealed(val token: String?, val skip: Boolean, val reason: String?)

    fun reveal(): Revealed {
        val r = Revealed(token, skipAsked, skipReason)
        /**
         * After the snapshot the state is reset, so a second reveal returns a null token and no
         * skip.
         */
        clear()
        return r
    }

    /**
     * Leaves token and drawn alone, so a later requestShow can still reveal at once.
     */
    fun cancelWait() {
        waiting = false
    }

    fun clear() {
        token = null
        key = null
        drawn = false
        waiting = false
        skipAsked = false
        skipReason = null
    }

    /**
     * Begins the wait for display. Returns true when the spare has already
     * drawn and can be revealed immediately.
     */
    fun requestShow(): Boolean {
        // Example: requestShow before the draw returns false and sets waiting; the later onDrawn
        // then returns true.
        if (!drawn) waiting = true
        return drawn
    }
}
