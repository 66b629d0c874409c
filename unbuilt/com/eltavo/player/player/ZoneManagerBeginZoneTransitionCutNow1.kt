/*
 * Takes an optional bitmap and, while the zone is still live, abandons the running transition and
 * mounts item idx directly, passing the bitmap and the captured gen and startedAt.
 */
package com.eltavo.player.player

import android.graphics.Bitmap
import android.widget.FrameLayout
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class ZoneManagerBeginZoneTransitionCutNow1(
    private val live: () -> Boolean,
    private val tx: ZoneManager.ZoneTx,
    private val manager: ZoneManager,
    private val zone: Zone,
    private val assignments: List<JSONObject>,
    private val idx: Int,
    private val params: FrameLayout.LayoutParams,
    private val gen: Int,
    private val startedAt: Long
) : Lambda<Unit>(1), Function1<Bitmap?, Unit> {
    override fun invoke(bitmap: Bitmap?) {
        // Skips when the transaction has already mounted, so this path does not mount the item a
        // second time.
        if (live() && !tx.mounted) {
            manager.cancelZoneTransition(zone.id)
            manager.mountZoneItem(zone, assignments, idx, params, gen, bitmap, startedAt)
        }
    }
}
