package com.eltavo.player.player

/**
 * Pure mute fold for the video audio output gate.
 *
 * Audio is muted when any of the item, wall, trigger or talk mutes is
 * set.
 */
object EffectiveMute {
    /**
     * Plain OR: any single true mutes the output, and no source can unmute another.
     */
    fun of(
        itemMuted: Boolean,
        wallMuted: Boolean,
        triggerMuted: Boolean,
        talkMuted: Boolean,
    ): Boolean = itemMuted || wallMuted || triggerMuted || talkMuted
}
