/*
 * Fades the captured ImageView to fully transparent over durationMs on a hardware layer, then
 * cancels the zone's transition; it does nothing when live() is already false.
 */
package com.eltavo.player.player

import android.widget.ImageView
import kotlin.jvm.internal.Lambda

internal class ZoneManagerStartViewCrossfadeFade1(
    private val live: () -> Boolean,
    private val tx: ZoneManager.ZoneTx,
    private val iv: ImageView,
    private val durationMs: Int,
    private val manager: ZoneManager,
    private val zone: Zone
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        if (!live()) return
        val animator =
            iv.animate()
                .alpha(0f)
                .setDuration(durationMs.toLong())
                .withLayer()
                .withEndAction {
                    // live() is checked again because it may have turned false during the fade.
                    if (live()) manager.cancelZoneTransition(zone.id)
                }
        animator.start()
        tx.animator = animator
    }
}
