package com.eltavo.player.player

/**
 * An item predicate that answers false for every playlist item given.
 */
private object CannotLoadPredicate : (PlaylistItem) -> Boolean { override fun invoke(it: PlaylistItem) = false }
