package com.eltavo.player.player

/**
 * Turns the controller's hasLocalBytes into an item predicate, one call per item.
 */
private class CoverRecheckHasBytes(private val controller: PlaylistController) : (PlaylistItem) -> Boolean {
        override fun invoke(item: PlaylistItem) = controller.hasLocalBytes(item)
    }
