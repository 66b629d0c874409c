/*
 * Orders Zone elements ascending by zIndex; any other element throws ClassCastException.
 */
package com.eltavo.player.player

import kotlin.comparisons.compareValues

class ZoneManagerRenderAssignmentsInlinedSortedBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as Zone).zIndex, (b as Zone).zIndex)
    }
}
