/*
 * Parses a cached JSON plan, checks it, and answers questions about it by time. Every public
 * method first runs validated, which accepts only a plan with protocol version 1, intervals and
 * states arrays, and nonzero generated and expiry timestamps. select finds the first interval that
 * contains now, inside the plan's validity window, and pairs it with the state row whose
 * schedule_id matches. statePayloadFor and nextTransitionAfter build on the same checks, and
 * dependencies gathers the content items that the states reference. No state is kept between
 * calls.
 */
package com.eltavo.player.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cached execution plan evaluation.
 *
 * The player only selects the interval and state of the cached plan that cover the current time.
 */
object OfflinePlan {
    const val PROTOCOL_VERSION = 1

    /**
     * valid is false only when the plan fails its checks or now lies outside its window. error
     * explains why a valid plan gave no usable interval or state.
     */
    data class Selection(
        val valid: Boolean,
        val interval: JSONObject?,
        val state: JSONObject?,
        val error: String? = null,
    )

    /**
     * Blank text or the literal "null" gives null without parsing. Malformed JSON is caught by
     * runCatching and also gives null, so callers get either a checked plan or null.
     */
    fun read(raw: String?): JSONObject? =
        raw?.takeIf { it.isNotBlank() && it != "null" }
            ?.let { runCatching { validated(JSONObject(it)) }.getOrNull() }

    private fun validated(plan: JSONObject?): JSONObject? {
        if (plan == null) return null
        return try {
            // A missing protocol_version reads as -1 and is rejected.
            if (plan.optInt("protocol_version", -1) != PROTOCOL_VERSION) {
                null // Unsupported protocol revision.
            } else if (
                plan.optJSONArray("intervals") != null &&
                plan.optJSONArray("states") != null &&
                plan.optLong("valid_until_utc_ms", 0L) != 0L &&
                plan.optLong("generated_at_utc_ms", 0L) != 0L
            ) plan else null
        } catch (_: Throwable) { null }
    }

    /** Validate an in-memory plan with the same checks as a serialized one. */
    fun read(plan: JSONObject?): JSONObject? =
        plan?.toString()?.let { read(it) }

    /**
     * Returns the first state row whose schedule_id equals the given one and whose payload is not
     * null. A missing, null or empty schedule_id counts as null, so a null scheduleId matches an
     * unscheduled row.
     */
    private fun stateFor(plan: JSONObject, scheduleId: String?): JSONObject? {
        val states = plan.optJSONArray("states") ?: return null
        for (i in 0 until states.length()) {
            val row = states.optJSONObject(i) ?: continue
            val id = if (row.isNull("schedule_id")) null else row.optString("schedule_id", "").ifEmpty { null }
            if (id == scheduleId && !row.isNull("payload")) return row
        }
        return null
    }

    fun select(plan: JSONObject?, now: Long): Selection {
        val valid = validated(plan)
            ?: return Selection(false, null, null)
        // The window is half-open. With generated 1000 and valid until 2000, a now of 1000 or 1999
        // passes, but 2000 is expired.
        if (now < valid.optLong("generated_at_utc_ms", 0L) ||
            now >= valid.optLong("valid_until_utc_ms", 0L)
        ) return Selection(false, null, null)
        val intervals = valid.optJSONArray("intervals")
            ?: return Selection(true, null, null, "No intervals in plan.")
        // The first covering interval in array order wins, so overlapping intervals resolve to the
        // earlier entry. Start is inclusive and end is exclusive.
        for (i in 0 until intervals.length()) {
            val item = intervals.optJSONObject(i) ?: continue
            if (now < item.optLong("start_utc_ms", 0L) ||
                now >= item.optLong("end_utc_ms", 0L)
            ) continue
            val scheduleId = if (item.isNull("schedule_id")) null
                else item.optString("schedule_id", "").ifEmpty { null }
            val state = stateFor(valid, scheduleId)
            // A scheduled interval whose state is missing still counts as valid, with a null state
            // and an error. An unscheduled interval with no matching state carries no error.
            return Selection(
                true,
                item,
                state,
                if (scheduleId != null && state == null) "Scheduled state is absent from the cached plan." else null,
            )
        }
        return Selection(true, null, null, "No interval covers the current time.")
    }

    fun statePayloadFor(plan: JSONObject?, now: Long): JSONObject? {
        val selection = select(plan, now)
        // Gives null when the plan is invalid, no interval covers now, or the state has no object
        // payload.
        return if (selection.valid) selection.state?.optJSONObject("payload") else null
    }

    /**
     * The earliest interval border or plan expiry strictly after [now], or null if there is none.
     */
    fun nextTransitionAfter(plan: JSONObject?, now: Long): Long? {
        val valid = validated(plan) ?: return null
        val validUntil = valid.optLong("valid_until_utc_ms", 0L)
        if (now >= validUntil) return null
        val intervals = valid.optJSONArray("intervals") ?: return null
        var next = Long.MAX_VALUE
        for (i in 0 until intervals.length()) {
            val item = intervals.optJSONObject(i) ?: continue
            for (boundary in longArrayOf(
                item.optLong("start_utc_ms", 0L),
                item.optLong("end_utc_ms", 0L),
            )) {
                // Comparing with now + 1 keeps only borders strictly after now. For example, now
                // 5000, an interval 4000–6000 and expiry 9000 give 6000.
                if (boundary >= now + 1 && boundary < next) next = boundary
            }
        }
        if (validUntil >= now + 1 && validUntil < next) next = validUntil
        // Long.MAX_VALUE marks that no candidate was found.
        return next.takeUnless { it == Long.MAX_VALUE }
    }

    /** Deduplicated content items referenced by the cached plan's states. */
    fun dependencies(plan: JSONObject?): List<JSONObject> {
        val valid = validated(plan) ?: return emptyList()
        val states = valid.optJSONArray("states") ?: return emptyList()
        val result = mutableListOf<JSONObject>()
        val seen = HashSet<String>()
        for (i in 0 until states.length()) {
            val state = states.optJSONObject(i) ?: continue
            val payload = state.optJSONObject("payload") ?: continue
            val items = JSONArray()
            payload.optJSONArray("assignments")?.let { assignments ->
                for (j in 0 until assignments.length()) assignments.optJSONObject(j)?.let { items.put(it) }
            }
            if (!payload.isNull("default_content"))
                payload.optJSONObject("default_content")?.let { items.put(it) }
            for (j in 0 until items.length()) {
                val asset = items.optJSONObject(j) ?: continue
                // The key joins the widget id (falling back to the content id when empty), the
                // widget revision (falling back to the content revision) and the filepath, for
                // example "w1|3|a.mp4". Only the first item with a given key is kept, across all
                // states.
                val key = "${asset.optString("widget_id", "").ifEmpty { asset.optString("content_id", "") }}|" +
                    "${asset.optString("widget_rev", "").ifEmpty { asset.optString("content_rev", "") }}|" +
                    asset.optString("filepath", "")
                if (seen.add(key)) result.add(asset)
            }
        }
        return result
    }
}
