package com.eltavo.player.player

/**
 * Turns the controller's scheduleAllows into an item predicate, one call per item.
 */
private class CoverRecheckAllows(private val controller: PlaylistController) : (PlaylistItem) -> Boolean {
        override fun invoke(item: PlaylistItem) = controller.scheduleAllows(item)
    }
