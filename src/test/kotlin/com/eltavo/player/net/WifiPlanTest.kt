/*
 * Tests WifiPlan as pure logic. plan takes the desired networks, the managed entries and the
 * current situation. It returns ordered steps, per-id outcomes, removals held back and the updated
 * managed list. The other helpers decide which combinations a mode and SDK level cannot carry,
 * match managed entries to saved networks and read Android's Wi-Fi values. No Android object is
 * needed, so these run as plain JUnit tests.
 */
package com.eltavo.player.net

import java.util.BitSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WifiPlanTest {
    private val office = WifiDesired("a", "Office", "wpa2", false, null, "secret123")
    /**
     * Copies a desired network into a managed entry with its network id and released flag.
     */
    private fun managed(d: WifiDesired, netId: Int, released: Boolean = false) =
        WifiManaged(d.id, d.ssid, d.security, d.hidden, d.priority, d.password, netId, released)
    /**
     * By default the device is connected to netId 9, named Lab, which no test entry uses, so
     * nothing is held back.
     */
    private fun situation(mode: String = "owner", netId: Int? = 9, ssid: String? = "Lab") =
        WifiSituation(mode, 33, true, netId, ssid)

    @Test
    fun plansAddsUpdatesAndRemovals() {
        val stale = WifiManaged("old", "Cafe", "open", false, null, null, 5)
        // Office is managed with an old password, dup repeats its SSID, Guest is new, and the Cafe
        // entry is no longer wanted.
        val result = WifiPlan.plan(
            listOf(office, office.copy(id = "dup"), WifiDesired("b", "Guest", "open", false, 3, null)),
            listOf(managed(office, 1).copy(password = "old"), stale),
            situation(),
        )
        // Steps come as add, then update, then remove; the update carries the managed entry and
        // the desired network it becomes.
        assertEquals(listOf(
            WifiStep.Add(WifiDesired("b", "Guest", "open", false, 3, null)),
            WifiStep.Update(managed(office, 1).copy(password = "old"), office),
            WifiStep.Remove(stale),
        ), result.steps)
        // Networks that get a step have no outcome yet; only the second entry for Office fails at
        // planning.
        assertEquals(listOf(WifiOutcome("dup", "failed", "rejected_by_android")), result.outcomes)
    }

    @Test
    fun matchingEntriesAreDoneAndTheNetworkInUseWaits() {
        // An entry that already matches is applied with no step.
        assertEquals(listOf(WifiOutcome("a", "applied")),
            WifiPlan.plan(listOf(office), listOf(managed(office, 1)), situation()).outcomes)
        // The connected network's netId and SSID match the entry to change, so the update waits
        // and no step is planned.
        val inUse = WifiPlan.plan(listOf(office), listOf(managed(office, 1).copy(password = "old")),
            situation(netId = 1, ssid = "Office"))
        assertEquals(listOf(WifiOutcome("a", "deferred", "connected_network_in_use")), inUse.outcomes)
        assertTrue(inUse.steps.isEmpty())
        val current = WifiManaged("x", "Home", "open", false, null, null, 4)
        // Removing the connected network is held back in removalsWaiting rather than planned.
        assertEquals(listOf(current), WifiPlan.plan(emptyList(), listOf(current),
            situation(netId = 4, ssid = "Home")).removalsWaiting)
        // With no connection info at all, a change waits too, under a different reason.
        val unknown = WifiPlan.plan(listOf(office), listOf(managed(office, 1).copy(password = "old")),
            situation(netId = null, ssid = null))
        assertEquals(listOf(WifiOutcome("a", "deferred", "connected_network_unknown")), unknown.outcomes)
    }

    @Test
    fun adoptsAnUnclaimedEntryAndHonoursHandConfiguredNetworks() {
        // A managed entry with another id but the same network is taken over: it is renamed to a
        // and counted as applied.
        val adopted = WifiPlan.plan(listOf(office), listOf(managed(office, 2).copy(id = "owned:1")), situation())
        assertEquals(listOf(WifiOutcome("a", "applied")), adopted.outcomes)
        assertEquals("a", adopted.managed.single().id)
        // A released entry with a differing password is left alone, and the desired network fails
        // with already_configured_by_hand.
        val released = managed(office, 2, released = true).copy(id = "owned:1", password = "other")
        val blocked = WifiPlan.plan(listOf(office, WifiDesired("c", "Office", "wpa2", false, null, null)),
            listOf(released, managed(office, 3).copy(id = "c2")), situation())
        assertTrue(blocked.outcomes.any { it.state == "failed" })
        assertEquals(listOf(WifiOutcome("a", "failed", "already_configured_by_hand")),
            WifiPlan.plan(listOf(office), listOf(released), situation()).outcomes)
    }

    @Test
    fun unsupportedCombinationsAreReported() {
        val wpa3 = office.copy(security = "wpa3")
        // WPA3 is refused at SDK 28 in legacy mode and at 29 as owner, but suggestions carry it at
        // 29.
        assertEquals("wpa3_needs_android_10", WifiPlan.unsupportedReason(wpa3, "legacy", 28))
        assertEquals("wpa3_needs_android_11", WifiPlan.unsupportedReason(wpa3, "owner", 29))
        assertNull(WifiPlan.unsupportedReason(wpa3, "suggestions", 29))
        // Suggestions cannot carry a hidden network at SDK 29, nor, at 33, a 64-character hex key.
        assertEquals("hidden_needs_android_11", WifiPlan.unsupportedReason(office.copy(hidden = true), "suggestions", 29))
        assertEquals("hex_key_needs_saved_network",
            WifiPlan.unsupportedReason(office.copy(password = "ab".repeat(32)), "suggestions", 33))
        assertEquals("rejected_by_android", WifiPlan.unsupportedReason(office, "unsupported", 33))
        // No Wi-Fi means unsupported even for an owner; otherwise an owner gets owner mode at 28,
        // and a non-owner gets suggestions at 29 and legacy at 28.
        assertEquals("unsupported", WifiModeLogic.mode(33, owner = true, hasWifi = false))
        assertEquals("owner", WifiModeLogic.mode(28, owner = true, hasWifi = true))
        assertEquals("suggestions", WifiModeLogic.mode(29, owner = false, hasWifi = true))
        assertEquals("legacy", WifiModeLogic.mode(28, owner = false, hasWifi = true))
    }

    @Test
    fun resolveMatchesSavedNetworksOnceEach() {
        val a = managed(office, 7)
        val retired = a.copy(id = "retired:1", netId = 8)
        val suggestion = managed(office, -1).copy(id = "s")
        val saved = listOf(WifiSaved(9, "Office", "wpa2"))
        // The one saved Office network goes to a, which takes netId 9; the retired entry is
        // dropped and the suggestion with netId -1 passes through unchanged.
        assertEquals(listOf(a.copy(netId = 9), suggestion), WifiPlan.resolve(listOf(retired, a, suggestion), saved))
        // With no saved list, a's netId becomes NET_ID_UNKNOWN.
        assertEquals(listOf(a.copy(netId = WifiPlan.NET_ID_UNKNOWN)), WifiPlan.resolve(listOf(a), null))
    }

    @Test
    fun androidValuesAreRead() {
        // The bits set decide the type: 4 with 8 reads as wpa2, 8 alone as wpa3 and 0 as open,
        // while 0 with the WEP flag gives no type.
        assertEquals("wpa2", WifiPlan.securityOf(BitSet().apply { set(4); set(8) }, false))
        assertEquals("wpa3", WifiPlan.securityOf(BitSet().apply { set(8) }, false))
        assertEquals("open", WifiPlan.securityOf(BitSet().apply { set(0) }, false))
        assertNull("WEP", WifiPlan.securityOf(BitSet().apply { set(0) }, true))
        // The quotes around the SSID are removed, and the unknown placeholder gives null.
        assertEquals("Home", WifiPlan.ssidFromWifiInfo("\"Home\""))
        assertNull(WifiPlan.ssidFromWifiInfo("<unknown ssid>"))
        // A 64-character hex key is passed as is, and a passphrase is quoted.
        assertEquals("ab".repeat(32), WifiPlan.pskForConfig("ab".repeat(32)))
        assertEquals("\"pass\"", WifiPlan.pskForConfig("pass"))
        // Priority takes part in sameAs, so a priority change alone makes the entry differ.
        assertFalse(managed(office, 1).sameAs(office.copy(priority = 1)))
    }
}
