/*
 * Zero-argument function that asks the captured FisheyeGlView to redraw.
 */
package com.eltavo.player.player

import kotlin.jvm.internal.Lambda

internal class ZoneManagerMountZoneItem4(
    private val gl: FisheyeGlView
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        gl.redraw()
    }
}
