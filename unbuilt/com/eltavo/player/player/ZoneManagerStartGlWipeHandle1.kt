/*
 * Listens to a transition engine wipe for one zone: the first frame flags the transaction,
 * completion mounts the item with the decoded bitmap and then finishes the transition, and failure
 * falls back to cutNow with that bitmap.
 */
package com.eltavo.player.player

import android.graphics.Bitmap
import android.widget.FrameLayout
import org.json.JSONObject

class ZoneManagerStartGlWipeHandle1(
    private val live: () -> Boolean,
    private val tx: ZoneManager.ZoneTx,
    private val cutNow: (Bitmap) -> Unit,
    private val decoded: Bitmap,
    private val manager: ZoneManager,
    private val zone: Zone,
    private val assignments: List<JSONObject>,
    private val idx: Int,
    private val params: FrameLayout.LayoutParams,
    private val gen: Int,
    private val target: ZoneTarget
) : ZoneTransitionEngine.Listener {
    override fun onFirstFrame() {
        if (live()) tx.firstFrame = true
    }

    override fun onFinished() {
        if (live() && !tx.mounted) {
            // Setting mounted before mounting keeps a repeated onFinished from mounting twice.
            tx.mounted = true
            manager.mountZoneItem(zone, assignments, idx, params, gen, decoded, tx.startedAt)
            // Finishing runs only after the item is mounted, with the same transaction and target.
            manager.finishAfterMount(zone.id, tx, target)
        }
    }

    override fun onFailed(reason: String) {
        cutNow(decoded)
    }
}
