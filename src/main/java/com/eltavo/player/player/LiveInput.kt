package com.eltavo.player.player

/** The live-input pseudo-item: a reserved mime for a live source shown on this screen. */
object LiveInput {

    /**
     * Compared by exact string match, like [Hold.MIME].
     */
    const val MIME = "application/x-st-live-input"

    fun isLiveInput(mimeType: String?): Boolean = mimeType == MIME
}
