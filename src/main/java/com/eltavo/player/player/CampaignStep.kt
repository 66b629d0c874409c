package com.eltavo.player.player

import org.json.JSONArray
import org.json.JSONObject

/** One campaign row as delivered in the manager's Campaign objects. */
sealed class CampaignStep {
    /**
     * Already clamped to the 1 s to 12 h range by Campaign.parse.
     */
    abstract val durationMs: Long

    /** The raw object that owns the step's gates (the step row for a
     *  Layout, the item itself for an Item). CampaignPlayer evaluates
     *  this through ZoneManager. */
    abstract val gate: JSONObject

    data class Layout(
        val layoutId: String,
        val layoutName: String,
        val zones: JSONArray,                  // layout.zones
        val zoneItems: Map<String, JSONArray>, // zone_id → playlist-item rows
        override val durationMs: Long,
        override val gate: JSONObject,
    ) : CampaignStep() {
        /**
         * The flat `assignments[]` for this layout, in zone order: a copy
         * of each zone item row plus its `zone_id`.
         */
        fun assignments(): JSONArray = JSONArray().apply {
            // Follows layout zone order; zone items whose id matches no zone are left out.
            for (i in 0 until zones.length()) {
                val zid = zones.getJSONObject(i).optString("id")
                val rows = zoneItems[zid] ?: continue
                for (j in 0 until rows.length()) {
                    // A deep copy through a JSON string round-trip, so adding zone_id never
                    // changes the stored rows.
                    val r = JSONObject(rows.getJSONObject(j).toString())
                    r.put("zone_id", zid)
                    put(r)
                }
            }
        }
    }

    data class Item(
        val item: JSONObject,
        override val durationMs: Long,
    ) : CampaignStep() {
        /**
         * For an Item the gate is the item itself, so gate fields sit alongside its content
         * fields.
         */
        override val gate: JSONObject get() = item
    }
}
