/*
 * Configures a given ExoPlayer through the captured setter, then prepares it and sets
 * playWhenReady.
 */
package com.eltavo.player.player

import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Lambda

/** Wire the source, prepare, and start playback. */
internal class ZoneManagerMountZoneItem8(
    private val setSource: Function1<ExoPlayer, Unit>
) : Lambda<Unit>(1), Function1<ExoPlayer, Unit> {
    override fun invoke(p: ExoPlayer) {
        // The source is set before prepare so there is media to load.
        setSource(p)
        p.prepare()
        p.playWhenReady = true
    }
}
