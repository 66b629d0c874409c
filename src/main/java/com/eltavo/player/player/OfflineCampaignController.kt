/*
 * Chooses which presentation JSON to show offline from a stored envelope. select keeps the
 * campaigns whose time rule matches now, ranks them, and returns the winner's target or the
 * default, while presentations lists the default and every campaign target. An envelope without
 * offline_campaign is returned unchanged, and the no-argument calls see an empty object until
 * setEnvelope runs.
 */
package com.eltavo.player.player

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class OfflineCampaignController {
    private var envelope: JSONObject? = null

    fun setEnvelope(value: JSONObject) {
        envelope = value
    }

    fun currentEnvelope(): JSONObject? = envelope

    fun select(value: JSONObject = envelope ?: JSONObject(), nowMs: Long = System.currentTimeMillis()): JSONObject {
        val offline = value.optJSONObject("offline_campaign") ?: return value
        // With no default object, the whole envelope is the fallback.
        val defaultPresentation = offline.optJSONObject("default") ?: value
        val campaigns = offline.optJSONArray("campaigns") ?: JSONArray()
        // Campaigns without a matching rule are dropped. The rest are ranked by higher scope_rank,
        // then higher priority, then earlier created_at with missing values last, then id
        // ascending.
        val active = (0 until campaigns.length()).mapNotNull(campaigns::optJSONObject).filter { campaign ->
            campaign.optJSONObject("rule")?.let { active(it, nowMs) } == true
        }.sortedWith(
            compareByDescending<JSONObject> { it.optInt("scope_rank") }
                .thenByDescending { it.optInt("priority") }
                .thenBy { it.optLong("created_at", Long.MAX_VALUE) }
                .thenBy { it.optString("id") },
        )
        // If the winning campaign has no target object, the default is used instead.
        return active.firstOrNull()?.optJSONObject("target") ?: defaultPresentation
    }

    fun presentations(value: JSONObject = envelope ?: JSONObject()): List<JSONObject> {
        val offline = value.optJSONObject("offline_campaign") ?: return listOf(value)
        val values = mutableListOf<JSONObject>()
        // Entries without a default or target are skipped, so the list can be empty.
        offline.optJSONObject("default")?.let(values::add)
        val campaigns = offline.optJSONArray("campaigns") ?: JSONArray()
        for (index in 0 until campaigns.length()) {
            campaigns.optJSONObject(index)?.optJSONObject("target")?.let(values::add)
        }
        return values
    }

    private fun active(rule: JSONObject, nowMs: Long): Boolean {
        // Only a yyyy-MM-ddTHH:mm prefix is read, so seconds and offsets are ignored, and a
        // shorter value disables the rule.
        val start = rule.optString("start_time").take(16).takeIf { it.length == 16 } ?: return false
        val end = rule.optString("end_time").take(16).takeIf { it.length == 16 } ?: return false
        // A missing or invalid timezone falls back to the device zone.
        val zone = runCatching { ZoneId.of(rule.optString("timezone")) }.getOrDefault(ZoneId.systemDefault())
        val now = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDateTime()
        val startTime = runCatching { LocalDateTime.parse(start) }.getOrElse { return false }
        val endTime = runCatching { LocalDateTime.parse(end) }.getOrElse { return false }
        val recurrence = if (rule.isNull("recurrence")) "" else rule.optString("recurrence")
        // A rule without recurrence is a single window, with the start inclusive and the end
        // exclusive.
        if (recurrence.isBlank()) return !now.isBefore(startTime) && now.isBefore(endTime)
        val day = now.toLocalDate()
        if (day.isBefore(startTime.toLocalDate())) return false
        val recurrenceEnd = rule.optString("recurrence_end").take(10).takeIf { it.length == 10 }?.let(LocalDate::parse)
        if (recurrenceEnd != null && day.isAfter(recurrenceEnd)) return false
        // Recurrence is read as KEY=VALUE pairs split on ';', and an INTERVAL below 1 or one that
        // cannot be parsed becomes 1.
        val parts = recurrence.split(';').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val interval = parts["INTERVAL"]?.toLongOrNull()?.coerceAtLeast(1) ?: 1L
        val selected = when (parts["FREQ"]) {
            "DAILY" -> ChronoUnit.DAYS.between(startTime.toLocalDate(), day) % interval == 0L
            "WEEKLY" -> {
                // Weeks are counted between Mondays, so parity follows calendar weeks and not
                // seven-day spans from the start day.
                val weeks = ChronoUnit.WEEKS.between(startTime.toLocalDate().with(DayOfWeek.MONDAY), day.with(DayOfWeek.MONDAY))
                // Unknown BYDAY codes are dropped, and without BYDAY only the start weekday
                // matches.
                val days = parts["BYDAY"]?.split(',')?.mapNotNull(::day) ?: listOf(startTime.dayOfWeek)
                weeks % interval == 0L && days.contains(now.dayOfWeek)
            }
            "MONTHLY" -> {
                val months = ChronoUnit.MONTHS.between(startTime.toLocalDate().withDayOfMonth(1), day.withDayOfMonth(1))
                // A month shorter than the start day, such as a start on day 31 in a 30-day month,
                // never matches.
                months % interval == 0L && day.dayOfMonth == startTime.dayOfMonth
            }
            else -> false
        }
        if (!selected) return false
        // Only the clock parts of start and end form the daily window, and the end date is not
        // checked here.
        val time = now.toLocalTime()
        val startClock = startTime.toLocalTime()
        // For example, a window from 22:00 to 02:00 matches 23:30 and 01:00 but not 12:00.
        val endClock = endTime.toLocalTime()
        // A start clock after the end clock means the daily window wraps past midnight.
        return if (startClock <= endClock) !time.isBefore(startClock) && time.isBefore(endClock) else !time.isBefore(startClock) || time.isBefore(endClock)
    }

    /**
     * Maps uppercase two-letter weekday codes, and anything else gives null.
     */
    private fun day(value: String): DayOfWeek? = when (value) {
        "MO" -> DayOfWeek.MONDAY
        "TU" -> DayOfWeek.TUESDAY
        "WE" -> DayOfWeek.WEDNESDAY
        "TH" -> DayOfWeek.THURSDAY
        "FR" -> DayOfWeek.FRIDAY
        "SA" -> DayOfWeek.SATURDAY
        "SU" -> DayOfWeek.SUNDAY
        else -> null
    }
}
