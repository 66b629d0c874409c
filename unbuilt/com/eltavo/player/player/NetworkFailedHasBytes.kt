package com.eltavo.player.player

/**
 * Item predicate that forwards each item to the controller's hasLocalBytes check.
 */
private class NetworkFailedHasBytes(private val controller: PlaylistController) : (PlaylistItem) -> Boolean {
        override fun invoke(item: PlaylistItem) = controller.hasLocalBytes(item)
    }
