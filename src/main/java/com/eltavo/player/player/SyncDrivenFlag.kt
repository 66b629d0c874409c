package com.eltavo.player.player

/**
 * A no-argument flag function whose answer is false on every call.
 */
private object SyncDrivenFlag : () -> Boolean { override fun invoke() = false }
