package com.eltavo.player.player

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.eltavo.player.util.DebugLog

/**
 * Multi-item zones advance when non-live media ends. The advance and the error
 * report are posted to the main handler.
 */
class ZoneManagerMountZoneItemExoPlayer11(
    private val multi: Boolean,
    private val isLive: Boolean,
    private val manager: ZoneManager,
    private val advance: () -> Unit,
    private val zone: Zone
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // State 4 is Player.STATE_ENDED. Live streams and single-item zones never advance from
        // here.
        if (multi && !isLive && state == 4) {
            // Posted rather than called directly so advancing runs on the main handler's thread
            // instead of inside the player callback.
            manager.handler.post { advance() }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        DebugLog.w("Zone", "'" + zone.name + "': video error " + error.errorCodeName)
        // Health is looked up on the main thread; a zone with no health entry just logs the error.
        manager.handler.post {
            val h = manager.zoneHealth[zone.id]
            if (h != null) h.error(SystemClock.elapsedRealtime())
        }
    }
}
