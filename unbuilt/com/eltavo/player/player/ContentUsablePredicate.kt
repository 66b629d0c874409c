package com.eltavo.player.player

/**
 * An item predicate that answers false for every playlist item passed.
 */
private object ContentUsablePredicate : (PlaylistItem) -> Boolean { override fun invoke(it: PlaylistItem) = false }
