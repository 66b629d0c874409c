/*
 * Runs the captured park function, discarding the Boolean it returns.
 */
package com.eltavo.player.player

import kotlin.jvm.internal.Lambda

internal class ZoneManagerFinishAfterMount1(
    private val park: () -> Boolean
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        park()
    }
}
