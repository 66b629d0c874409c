package com.eltavo.player.player

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/** Runs [then] exactly once on the first decoded video frame. */
internal class ZoneManagerAwaitVideoFrameOnce1(
    private val fired: Ref.BooleanRef,
    private val tx: ZoneManager.ZoneTx,
    private val then: () -> Unit
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The flag is set and the frame hook cleared before then() runs, so a frame arriving
        // during then() cannot fire it a second time.
        if (!fired.element) {
            fired.element = true
            tx.onVideoFrame = null
            then()
        }
    }
}
