/*
 * Tests the campaign and offline-plan helpers against JSON fixtures written out in the file.
 * Campaign turns a "campaign" payload into layout and item steps, flattens their content rows,
 * signs arrays and steps through them with wrap-around. OfflineCampaignController picks, by UTC
 * time and scope_rank, which dated campaign's target is shown. OfflinePlan checks a cached plan's
 * version and validity window and maps a timestamp to its interval and state. Every expected value
 * below follows from the literal numbers in these fixtures.
 */
package com.eltavo.player.player

import java.time.LocalDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CampaignTest {
    /**
     * The fixture mixes usable and unusable steps. L1 declares z2 then z1 and also has rows for
     * the undeclared zx and an empty z3. L2 declares no zones, L3 is flagged empty, the item step
     * carries a content row, and the bare video step and the number 5 are not usable. The first
     * test expects only two steps to survive: L1 and the item.
     */
    private val payload = JSONObject("""{"campaign":{"steps":[
        {"type":"layout","layout":{"id":"L1","zones":[{"id":"z2"},{"id":"z1"}]},"duration_sec":20,
         "zones":{"z1":[{"content_id":"a"}],"z2":[{"content_id":"b"},{"content_id":"c"}],"zx":[{"content_id":"x"}],"z3":[]}},
        {"type":"layout","layout":{"id":"L2","zones":[]}},
        {"type":"layout","empty":true,"layout":{"id":"L3","zones":[{"id":"z"}]}},
        {"type":"item","item":{"content_id":"d","duration_sec":100000,"file_url":"https://x"}},
        {"type":"video"}, 5]}}""")

    @Test
    fun parsesUsableStepsAndFlattensTheirItems() {
        val campaign = Campaign.parse(payload)!!
        assertEquals(2, campaign.steps.size)
        val layout = campaign.steps[0] as CampaignStep.Layout
        // duration_sec 20 becomes 20,000 ms.
        assertEquals(20_000, layout.durationMs)
        // The item asks for 100,000 s, which is 100,000,000 ms, but the expected value is
        // 43,200,000 ms (12 hours), so long durations are capped.
        assertEquals(12 * 3600 * 1000L, campaign.steps[1].durationMs)
        val assignments = layout.assignments()
        // Assignments follow the layout's declared zone order, z2 before z1, and give each row a
        // zone_id. zx is not declared by L1, so it adds no assignment.
        assertEquals(listOf("b" to "z2", "c" to "z2", "a" to "z1"), (0 until assignments.length()).map {
            assignments.getJSONObject(it).getString("content_id") to assignments.getJSONObject(it).getString("zone_id")
        })
        // assignments() must tag copies of the rows; the parsed zoneItems rows stay without
        // zone_id.
        assertFalse("rows are copied", layout.zoneItems.getValue("z1").getJSONObject(0).has("zone_id"))
        // items() still includes x from the undeclared zone and d from the item step. The list is
        // sorted so that only membership is checked, not order.
        assertEquals(listOf("a", "b", "c", "d", "x"), Campaign.items(campaign).map { it.getString("content_id") }.sorted())
        // A null campaign and a campaign with no usable step both parse to null.
        assertNull(Campaign.parse(JSONObject().put("campaign", JSONObject.NULL)))
        assertNull(Campaign.parse(JSONObject("""{"campaign":{"steps":[{"type":"video"}]}}""")))
    }

    @Test
    fun signatureIgnoresFileUrlsAndKeyOrderButNotPosition() {
        // a and b differ only in key order, in file_url, and in the _ds key that a has and b
        // lacks. They must sign equally. swapped reorders the array elements and must not.
        val a = JSONArray("""[{"b":1,"a":{"file_url":"u1","_ds":1,"k":2}},{"c":3}]""")
        val b = JSONArray("""[{"a":{"k":2,"file_url":"u2"},"b":1},{"c":3}]""")
        val swapped = JSONArray("""[{"c":3},{"b":1,"a":{"k":2}}]""")
        assertEquals(Campaign.signature(a), Campaign.signature(b))
        assertNotEquals(Campaign.signature(a), Campaign.signature(swapped))
    }

    @Test
    fun nextAllowedWrapsFromAnyIndex() {
        // steps is [L1, item, L1], three entries.
        val steps = Campaign.parse(payload)!!.steps + Campaign.parse(payload)!!.steps.take(1)
        val isLayout = { s: CampaignStep -> s is CampaignStep.Layout }
        // The four results fit a start index taken modulo the size and checked inclusively before
        // scanning forward with wrap-around. From 2, L1 is at 2 itself. From 3, the scan wraps to
        // 0. From -2 it starts at 1, which holds the item, and moves on to 2. If no step matches,
        // the result is -1.
        assertEquals(2, Campaign.nextAllowed(steps, 2, isLayout))
        assertEquals(0, Campaign.nextAllowed(steps, 3, isLayout))
        assertEquals(2, Campaign.nextAllowed(steps, -2, isLayout))
        assertEquals(-1, Campaign.nextAllowed(steps, 0) { false })
    }

    /**
     * Reads the fixture's wall-clock strings as UTC, matching the "timezone":"UTC" that campaign()
     * puts into every rule.
     */
    private fun ms(text: String) = LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli()
    /**
     * Each campaign's target name equals its id, so select() results can be checked by name.
     */
    private fun campaign(id: String, rank: Int, rule: String) =
        JSONObject().put("id", id).put("scope_rank", rank).put("target", JSONObject().put("name", id))
            .put("rule", JSONObject(rule).put("timezone", "UTC"))

    @Test
    fun offlineCampaignSelectsTheActiveOneOfHighestRank() {
        // Ranks: once 1, weekly 2, monthly 0, fortnightly 0. In 2026, January 5 is a Monday and
        // January 7 a Wednesday.
        val envelope = JSONObject().put("offline_campaign", JSONObject()
            .put("default", JSONObject().put("name", "default"))
            .put("campaigns", JSONArray()
                .put(campaign("once", 1, """{"start_time":"2026-01-05T09:00","end_time":"2026-01-05T17:00"}"""))
                .put(campaign("weekly", 2, """{"start_time":"2026-01-05T22:00","end_time":"2026-01-05T02:00",
                    "recurrence":"FREQ=WEEKLY;BYDAY=MO,WE","recurrence_end":"2026-02-01"}"""))
                .put(campaign("monthly", 0, """{"start_time":"2026-01-31T00:00","end_time":"2026-01-31T23:59",
                    "recurrence":"FREQ=MONTHLY"}"""))
                .put(campaign("fortnightly", 0, """{"start_time":"2026-01-07T10:00","end_time":"2026-01-07T12:00",
                    "recurrence":"FREQ=WEEKLY;INTERVAL=2;BYDAY=MO"}"""))))
        val controller = OfflineCampaignController().apply { setEnvelope(envelope) }
        fun at(t: String) = controller.select(nowMs = ms(t)).getString("name")
        assertEquals("once", at("2026-01-05T09:00"))
        // The start time is inclusive and the end is exclusive, so 17:00 falls back to default.
        assertEquals("default", at("2026-01-05T17:00"))
        assertEquals("weekly", at("2026-01-07T23:30"))
        // Together with the Thursday 01:00 case below, this shows how a wrapped 22:00–02:00 window
        // counts on a listed day: 00:00–02:00 on that same Wednesday is active, while the small
        // hours after it are not.
        assertEquals("the window wraps past midnight", "weekly", at("2026-01-07T01:00"))
        assertEquals("default", at("2026-01-08T01:00"))
        // Wednesday February 4 is after recurrence_end, so the weekly rule no longer applies.
        assertEquals("default", at("2026-02-04T23:00"))
        assertEquals("monthly", at("2026-03-31T12:00"))
        // February has no 31st, and the monthly rule does not move to the last day of the month.
        assertEquals("default", at("2026-02-28T12:00"))
        // The start's week begins Monday January 5, so with INTERVAL=2 January 19 is on and
        // January 12 is off, even though the start date itself is a Wednesday.
        assertEquals("the start's calendar week is on", "fortnightly", at("2026-01-19T11:00"))
        assertEquals("default", at("2026-01-12T11:00"))
        // presentations() puts default first, then the campaign targets in envelope order.
        assertEquals(listOf("default", "once", "weekly", "monthly", "fortnightly"), controller.presentations().map { it.getString("name") })
        val plain = JSONObject().put("name", "plain")
        assertEquals(plain, controller.select(plain))
    }

    /**
     * Intervals: 1000–5000 is s1, 5000–7000 has a blank schedule_id, and 7000–8000 names a
     * schedule with no state. s1 has two states, the first with a null payload.
     */
    private val plan = JSONObject("""{"protocol_version":1,"generated_at_utc_ms":1000,"valid_until_utc_ms":9000,
        "intervals":[{"start_utc_ms":1000,"end_utc_ms":5000,"schedule_id":"s1"},
                     {"start_utc_ms":5000,"end_utc_ms":7000,"schedule_id":""},
                     {"start_utc_ms":7000,"end_utc_ms":8000,"schedule_id":"gone"}],
        "states":[{"schedule_id":"s1","payload":null},
                  {"schedule_id":"s1","payload":{"assignments":[{"content_id":"c1","content_rev":2,"filepath":"a.png"},
                                                                {"widget_id":"w1","widget_rev":3}]}},
                  {"schedule_id":null,"payload":{"default_content":{"content_id":"c1","content_rev":2,"filepath":"a.png"}}}]}""")

    @Test
    fun offlinePlanSelectsTheCoveringIntervalAndItsState() {
        // A valid plan reads back unchanged. protocol_version 2 and the JSON text "null" are both
        // rejected.
        assertEquals(plan.toString(), OfflinePlan.read(plan.toString()).toString())
        assertNull(OfflinePlan.read(JSONObject(plan.toString()).put("protocol_version", 2)))
        assertNull(OfflinePlan.read("null"))
        // 4999 lies inside the first interval. The s1 state returned is the one with a non-null
        // payload.
        assertEquals("c1", OfflinePlan.statePayloadFor(plan, 4999)!!.getJSONArray("assignments").getJSONObject(0).getString("content_id"))
        // At 5000 the first interval has ended and the blank-schedule interval yields the
        // default_content state.
        assertTrue(OfflinePlan.statePayloadFor(plan, 5000)!!.has("default_content"))
        // 7500 is inside the plan's window and inside an interval, but there is no state for it:
        // the result is valid, with a null state and an error.
        val missing = OfflinePlan.select(plan, 7500)
        assertTrue(missing.valid)
        assertNull(missing.state)
        assertEquals("Scheduled state is absent from the cached plan.", missing.error)
        // 8500 lies between the last interval's end at 8000 and valid_until at 9000.
        assertEquals("No interval covers the current time.", OfflinePlan.select(plan, 8500).error)
        // valid_until is exclusive and generated_at (1000) is the earliest valid time, so 9000 and
        // 999 are both out.
        assertFalse(OfflinePlan.select(plan, 9000).valid)
        assertFalse(OfflinePlan.select(plan, 999).valid)
        // The next boundary strictly after 1000 is 5000. After 8000 only valid_until remains. At
        // 9000 nothing follows.
        assertEquals(5000L, OfflinePlan.nextTransitionAfter(plan, 1000))
        assertEquals(9000L, OfflinePlan.nextTransitionAfter(plan, 8000))
        assertNull(OfflinePlan.nextTransitionAfter(plan, 9000))
        // c1 appears in two states but is listed once, and the widget w1 is listed too.
        assertEquals(listOf("c1", "w1"), OfflinePlan.dependencies(plan).map { it.optString("content_id").ifEmpty { it.optString("widget_id") } })
    }
}
