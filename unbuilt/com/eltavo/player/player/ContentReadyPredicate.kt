package com.eltavo.player.player

/**
 * An item predicate that answers true for every playlist item given.
 */
private object ContentReadyPredicate : (PlaylistItem) -> Boolean { override fun invoke(it: PlaylistItem) = true }
