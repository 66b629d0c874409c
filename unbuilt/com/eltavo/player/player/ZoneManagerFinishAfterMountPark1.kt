package com.eltavo.player.player

import kotlin.jvm.internal.Lambda

/**
 * Posts a delayed cancel of this zone's transition, which only runs while [tx] still
 * owns the zone. Returns whether the callback was posted.
 */
internal class ZoneManagerFinishAfterMountPark1(
    private val tx: ZoneManager.ZoneTx,
    private val manager: ZoneManager,
    private val zoneId: String
) : Lambda<Boolean>(0), Function0<Boolean> {
    override fun invoke(): Boolean {
        val release = Runnable {
            // Identity check: a newer transaction may have replaced this one during the 64 ms
            // delay, and its transition must not be cancelled.
            if (manager.zoneTx[zoneId] === tx) {
                manager.cancelZoneTransition(zoneId)
            }
        }
        // Registered in tx.timers before posting so the pending release belongs to this
        // transaction's timers.
        tx.timers.add(release)
        return manager.handler.postDelayed(release, 64)
    }
}
