package com.eltavo.player.player

/**
 * The "hold" pseudo-item: a reserved item (mime [MIME], remote_url "hold://<mode>")
 * that holds the screen instead of playing content. These helpers classify it from
 * the planned item fields.
 */
object Hold {

    /**
     * Compared by exact string match; mime types with parameters or different case are not holds.
     */
    const val MIME = "application/x-st-hold"

    /** True if the planned item fields describe a hold (not a real playable item). */
    fun isHold(mimeType: String?): Boolean = mimeType == MIME

    /** The hold mode: FREEZE for "hold://freeze", otherwise BLANK. */
    fun mode(remoteUrl: String?): Mode =
        if (remoteUrl == "hold://freeze") Mode.FREEZE else Mode.BLANK

    enum class Mode { BLANK, FREEZE }
}
