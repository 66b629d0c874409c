package com.eltavo.player.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure model of the manager's Campaign payload (parsing + signature).
 * Kept free of Android/View dependencies; the sequencing that needs a
 * clock lives in [CampaignPlayer].
 */
class Campaign(val steps: List<CampaignStep>, val sig: String) {

    companion object {
        const val FULL_ZONE_ID = "__campaign_full__"

        // Bounds on the server-declared hold: 1s floor, 12h ceiling.
        private const val MIN_MS = 1_000L
        /**
         * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
         */
        private const val MAX_MS = 12L * 60L * 60L * 1000L

        /** A single synthetic full-screen zone covering the whole display. */
        fun fullScreenZones(): JSONArray = JSONArray().put(
            JSONObject()
                .put("id", FULL_ZONE_ID)
                .put("name", "Full screen")
                .put("x_percent", 0)
                .put("y_percent", 0)
                .put("width_percent", 100)
                .put("height_percent", 100)
                .put("z_index", 0)
                .put("zone_type", "content")
                .put("fit_mode", "contain"),
        )

        /**
         * Seconds to milliseconds, clamped: 0.2 gives 200 and is raised to 1000; a negative value
         * also lands on 1000. Fractions of a millisecond are truncated.
         */
        private fun ms(sec: Double): Long =
            (sec * 1000).toLong().coerceIn(MIN_MS, MAX_MS)

        /**
         * Parse the heartbeat `campaign` payload. Returns null if it's
         * absent, malformed, or yields no usable steps. Layout steps
         * without zones or marked `empty` are skipped, as are rows of an
         * unknown type.
         */
        fun parse(payload: JSONObject?): Campaign? {
            // An explicit JSON null for "campaign" means no campaign, the same as the key being
            // absent.
            if (payload == null || payload.isNull("campaign")) return null
            val c = payload.optJSONObject("campaign") ?: return null
            val arr = c.optJSONArray("steps") ?: return null
            val steps = mutableListOf<CampaignStep>()
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped without failing the whole payload.
                val s = arr.optJSONObject(i) ?: continue
                when (s.optString("type")) {
                    "layout" -> {
                        val layout = s.optJSONObject("layout") ?: continue
                        val zoneList = layout.optJSONArray("zones") ?: continue
                        if (zoneList.length() == 0) continue
                        // The zones check runs first, so a step marked empty is dropped even when
                        // its layout has zones.
                        if (s.optBoolean("empty", false)) continue
                        // A missing "zones" map still yields a Layout step, but with no zone
                        // items; the player then treats it as not renderable.
                        val zonesObj = s.optJSONObject("zones") ?: JSONObject()
                        val zoneItems = HashMap<String, JSONArray>()
                        val keys = zonesObj.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            val arrv = zonesObj.optJSONArray(k) ?: continue
                            // Empty zone arrays are left out, so zoneItems.isEmpty() means no zone
                            // has anything to show.
                            if (arrv.length() > 0) zoneItems[k] = arrv
                        }
                        steps.add(
                            CampaignStep.Layout(
                                layoutId = layout.optString("id", s.optString("layout_id")),
                                layoutName = layout.optString("name", ""),
                                zones = zoneList,
                                zoneItems = zoneItems,
                                durationMs = ms(s.optDouble("duration_sec", 10.0)),
                                gate = s,
                            ),
                        )
                    }
                    "item" -> {
                        val item = s.optJSONObject("item") ?: continue
                        // An Item's hold comes from the item object itself, not from the step row.
                        steps.add(CampaignStep.Item(item, ms(item.optDouble("duration_sec", 10.0))))
                    }
                }
            }
            if (steps.isEmpty()) return null
            // The signature covers the raw array, skipped rows included, so a change to a dropped
            // row still changes the sig.
            return Campaign(steps, signature(arr))
        }

        /**
         * Canonical, key-order-stable copy with every `file_url` and `_ds`
         * entry removed, so changes confined to those fields don't change
         * the signature.
         */
        private fun stripSignature(value: Any?): Any? = when (value) {
            is JSONObject -> JSONObject().also { out ->
                value.keys().asSequence().toList().sortedWith { a, b -> a.compareTo(b) }
                    .forEach { k ->
                        if (k != "file_url" && k != "_ds") {
                            // Rebuilt in sorted key order so the same content gives the same
                            // string wherever it came from.
                            out.put(k, stripSignature(value.opt(k)))
                        }
                    }
            }
            is JSONArray -> JSONArray().also { out ->
                for (i in 0 until value.length()) {
                    out.put(stripSignature(value.opt(i)))
                }
            }
            else -> value
        }

        /** Canonical change signature of the steps array — content AND
         *  positions, so a reorder that leaves the multiset unchanged
         *  still changes the sig. */
        fun signature(steps: JSONArray): String = stripSignature(steps).toString()

        /**
         * Index of the first step at or after [from] (wrapping around the
         * loop) that passes [allowed]; -1 when none does.
         */
        fun nextAllowed(
            steps: List<CampaignStep>,
            from: Int,
            allowed: (CampaignStep) -> Boolean,
        ): Int {
            if (steps.isEmpty()) return -1
            // Normalises any from, including negatives and values past the end: with 3 steps, from
            // 3 gives 0 and from -1 gives 2.
            val start = ((from % steps.size) + steps.size) % steps.size
            for (off in steps.indices) {
                val idx = (start + off) % steps.size
                if (allowed(steps[idx])) return idx
            }
            return -1
        }

        /** Flatten campaign content to plain items: each Item step's item,
         *  then every zone item row of each Layout step. */
        fun items(c: Campaign?): List<JSONObject> {
            // A null campaign flattens to an empty list rather than failing.
            if (c == null) return emptyList()
            val out = mutableListOf<JSONObject>()
            for (step in c.steps) {
                when (step) {
                    is CampaignStep.Item -> out.add(step.item)
                    is CampaignStep.Layout -> for (arr in step.zoneItems.values) {
                        for (i in 0 until arr.length()) {
                            out.add(arr.getJSONObject(i))
                        }
                    }
                }
            }
            return out
        }
    }
}
