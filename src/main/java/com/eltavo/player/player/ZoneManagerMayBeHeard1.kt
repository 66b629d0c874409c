/*
 * A single shared zero-argument function; every call returns true.
 */
package com.eltavo.player.player

import kotlin.jvm.internal.Lambda

internal object ZoneManagerMayBeHeard1 : Lambda<Boolean>(0), Function0<Boolean> {
    override fun invoke(): Boolean {
        return true
    }
}
