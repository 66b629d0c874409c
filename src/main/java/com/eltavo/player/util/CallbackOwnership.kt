package com.eltavo.player.util

/**
 * Tells whether the listener currently registered on a view is the one this
 * view installed itself, so a view only clears a listener it owns.
 */
object CallbackOwnership {
    /**
     * True when [current] is the listener this view installed ([mine]).
     * [mine] null means nothing was installed here, so nothing counts as ours.
     */
    fun isOwn(current: Any?, mine: Any?): Boolean = mine != null && current === mine
}
