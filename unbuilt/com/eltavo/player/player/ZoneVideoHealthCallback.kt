/*
 * Reacts to a zone video's health report of a retry delay and a reason by doing nothing once the
 * zone is no longer current, posting an advance on the manager's handler for playlist zones, or,
 * for single-stream zones, storing one delayed runnable in the manager's reconnect map that
 * re-checks currency, calls the reconnect callback and notifies the zone's health entry.
 */
package com.eltavo.player.player

import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import com.eltavo.player.util.DebugLog

internal class ZoneVideoHealthCallback(
    private val isCurrent: () -> Boolean,
    private val multi: Boolean,
    private val zone: Zone,
    private val zoneManager: ZoneManager,
    private val onAdvance: () -> Unit,
    private val onReconnect: (ExoPlayer) -> Unit,
    private val exo: ExoPlayer,
) : (Long, String) -> Unit {
    override fun invoke(delayMs: Long, reason: String) {
        if (!isCurrent()) return
        if (multi) {
            // Playlist zone: advance to the next item.
            DebugLog.w("Zone", "'${zone.name}': video $reason, moving on")
            zoneManager.handler.post(onAdvance)
        } else {
            // Single stream zone: schedule a reconnect after delayMs (only one
            // pending per zone).
            DebugLog.w("Zone", "'${zone.name}': video $reason, reconnecting in ${delayMs / 1000}s")
            zoneManager.zoneReconnect.remove(zone.id)?.let { zoneManager.handler.removeCallbacks(it) }
            val r = Runnable {
                // Dropping its own entry first leaves the map holding only runnables that are
                // still pending.
                zoneManager.zoneReconnect.remove(zone.id)
                if (!isCurrent()) return@Runnable
                try { onReconnect(exo) ; DebugLog.i("Zone", "'${zone.name}': reconnected") }
                catch (e: Throwable) { Log.w(zoneManager.TAG, "zone reconnect failed: ${e.message}") }
                // This runs even when onReconnect threw, because the catch swallows the error.
                zoneManager.zoneHealth[zone.id]?.reconnected()
            }
            zoneManager.zoneReconnect[zone.id] = r
            zoneManager.handler.postDelayed(r, delayMs)
        }
    }
}
