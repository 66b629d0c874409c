/*
 * Orders JSONObject elements ascending by sort_order, counting a missing or unparseable value as
 * 0.
 */
package com.eltavo.player.player

import kotlin.comparisons.compareValues
import org.json.JSONObject

class ZoneManagerRenderAssignmentsLambda8InlinedSortBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements that are not JSONObject throw ClassCastException.
        return compareValues(
            (a as JSONObject).optInt("sort_order", 0),
            (b as JSONObject).optInt("sort_order", 0)
        )
    }
}
