/*
 * Works out how to bring the Wi-Fi networks the app wants in line with the entries it already
 * manages, given the current connection, platform mode and SDK level. plan drops duplicate SSIDs
 * and lets each new desired network adopt an unclaimed managed entry with the same SSID. It then
 * gives each desired network either an outcome or an add/update step, and schedules removal of
 * entries that are no longer wanted. inUse, knowsNetId and waitReason decide when a change must
 * wait because the network may be connected. resolve separately matches managed entries to saved
 * platform networks by SSID and security.
 */
package com.eltavo.player.net

import java.util.BitSet

object WifiPlan {

    /**
     * Marks a netId that cannot be confirmed. knowsNetId treats it as unknown, so inUse falls back
     * to comparing SSIDs.
     */
    const val NET_ID_UNKNOWN = Int.MAX_VALUE
    const val RETIRED_PREFIX = "retired:"
    const val SECURITY_OPEN = "open"
    const val SECURITY_WPA2 = "wpa2"
    const val SECURITY_WPA3 = "wpa3"

    /**
     * Returns null when the network can be configured, otherwise the first reason that fails, in
     * check order. For example, WPA3 on SDK 29 outside suggestions mode passes the first WPA3
     * check and returns "wpa3_needs_android_11".
     */
    fun unsupportedReason(d: WifiDesired, mode: String, sdkInt: Int): String? {
        if (mode == "unsupported") return "rejected_by_android"
        if (d.security !in listOf(SECURITY_OPEN, SECURITY_WPA2, SECURITY_WPA3)) {
            return "rejected_by_android"
        }
        if (d.security == SECURITY_WPA3 && sdkInt < 29) return "wpa3_needs_android_10"
        if (d.security == SECURITY_WPA3 && mode != "suggestions" && sdkInt < 30) {
            return "wpa3_needs_android_11"
        }
        if (mode == "suggestions" && d.hidden && sdkInt < 30) return "hidden_needs_android_11"
        if (
            mode == "suggestions" &&
            d.security == SECURITY_WPA2 &&
            isHexKey(d.password)
        ) {
            return "hex_key_needs_saved_network"
        }
        return null
    }

    /**
     * True only for exactly 64 hex digits in either case. pskForConfig passes such a password
     * through unquoted.
     */
    fun isHexKey(p: String?): Boolean =
        p != null && p.length == 64 && p.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /**
     * Without active Wi-Fi nothing is in use. When both netIds are known, they alone decide.
     * Otherwise an unknown or empty current SSID counts as in use, so uncertainty leads to
     * deferring rather than removing.
     */
    fun inUse(
        m: WifiManaged,
        s: WifiSituation,
        managed: List<WifiManaged> = emptyList(),
    ): Boolean {
        if (!s.wifiActive) return false
        return if (knowsNetId(m, s)) s.currentNetId == m.netId
            // Managed network with its netId not yet resolved: when a same-SSID
            // managed network is known to be the current one, this one is not in use.
            else if (m.netId < 0 && s.currentNetId != null && managed
                .any { other ->
                    other.ssid == m.ssid &&
                        knowsNetId(other, s) &&
                        s.currentNetId == other.netId
                }
            ) false
            else s.currentSsid.isNullOrEmpty() || m.ssid == s.currentSsid
    }

    /**
     * NET_ID_UNKNOWN passes the >= 0 test, so it has to be excluded explicitly.
     */
    private fun knowsNetId(m: WifiManaged, s: WifiSituation): Boolean =
        s.currentNetId != null &&
            s.currentNetId >= 0 &&
            m.netId >= 0 &&
            m.netId != NET_ID_UNKNOWN

    fun waitReason(
        m: WifiManaged,
        s: WifiSituation,
    ): String =
        if (knowsNetId(m, s) || !s.currentSsid.isNullOrEmpty()) {
            "connected_network_in_use"
        } else {
            "connected_network_unknown"
        }

    fun plan(
        desired: List<WifiDesired>,
        managed: List<WifiManaged>,
        s: WifiSituation,
    ): WifiPlanResult {
        val ok = if (s.mode == "suggestions") "suggested"
        else "applied"

        val outcomes = mutableListOf<WifiOutcome>()
        val bySsid = LinkedHashSet<String>()
        val uniq = mutableListOf<WifiDesired>()
        for (d in desired) {
            // The first entry for an SSID wins. Later duplicates fail and their ids stay out of
            // desiredIds.
            if (bySsid.add(d.ssid)) uniq += d
            else outcomes += WifiOutcome(d.id, "failed", "rejected_by_android")
        }
        val desiredIds = uniq.map { it.id }.toSet()
        val ledger = managed.toMutableList()

        // Identity bridge: a desired network without a managed entry adopts an
        // unclaimed managed entry with the same SSID. Exact credentials beat
        // matching security, which beats kind compatibility.
        fun rightKind(m: WifiManaged): Boolean =
            s.mode == "suggestions" || m.netId >= 0
        for (d in uniq) {
            if (ledger.any { it.id == d.id }) continue
            // Entries already claimed by a desired id are excluded, so one managed entry is never
            // adopted by two desired networks; released ones belong to the user.
            val indexes = ledger.indices.filter {
                ledger[it].ssid == d.ssid && ledger[it].id !in desiredIds && !ledger[it].released
            }
            // The lowest score wins, and a tie goes to the earliest ledger entry. For example, an
            // entry with the same credentials but the wrong kind scores 1 and beats a right-kind
            // entry that only shares security, which scores 4.
            val i = indexes.minByOrNull { index ->
                val m = ledger[index]
                (if (m.sameAs(d)) 0 else 4) +
                    (if (m.security == d.security) 0 else 2) +
                    (if (rightKind(m)) 0 else 1)
            }
            // Taking d.id lets byId find the adopted entry below. It also keeps the entry out of
            // the removal loop, because d.id is in desiredIds.
            if (i != null) ledger[i] = ledger[i].copy(id = d.id)
        }

        val byId = ledger.associateBy { it.id }
        val steps = mutableListOf<WifiStep>()
        val removals = mutableListOf<WifiStep>()
        val waiting = mutableListOf<WifiManaged>()

        val adds = mutableListOf<WifiStep>()
        val updates = mutableListOf<WifiStep>()
        for (d in uniq) {
            val m = byId[d.id]
            val unsupported = unsupportedReason(d, s.mode, s.sdkInt)
            val wrongKind = s.mode != "suggestions"
            // Another ledger entry with the same SSID. A released one counts only under the
            // conditions on the next line.
            val other = ledger.firstOrNull { o ->
                if (o.id == d.id || o.ssid != d.ssid) return@firstOrNull false
                !o.released || m?.ssid != d.ssid || (o.netId >= 0) == wrongKind
            }

            when {
                // The branch order matters: unsupported networks first, then entries that are
                // already correct, then connected ones, then conflicts with another same-SSID
                // entry, and only after that an add or update.
                unsupported != null ->
                    outcomes += WifiOutcome(d.id, "unsupported", unsupported)

                m != null && m.sameAs(d) && rightKind(m) ->
                    outcomes += WifiOutcome(
                        d.id,
                        if (m.netId >= 0) "applied" else ok,
                    )

                m != null && inUse(m, s) ->
                    outcomes += WifiOutcome(d.id, "deferred", waitReason(m, s))

                other?.released == true ->
                    outcomes += WifiOutcome(d.id, "failed", "already_configured_by_hand")

                other != null ->
                    outcomes += WifiOutcome(d.id, "deferred", "waiting_for_other_network")

                m == null -> adds += WifiStep.Add(d)

                else -> updates += WifiStep.Update(m, d)
            }
        }
        // Add new ones before retiring old ones.
        steps += adds
        steps += updates

        for (m in ledger) {
            if (m.id in desiredIds || m.released) continue
            // Passing the whole ledger lets inUse rule out an unresolved entry whose same-SSID
            // sibling is known to be the current network.
            if (inUse(m, s, ledger)) waiting += m else removals += WifiStep.Remove(m)
        }
        steps += removals
        return WifiPlanResult(steps, outcomes, waiting, ledger)
    }

    /**
     * With no saved list, known netIds become NET_ID_UNKNOWN rather than being dropped. Otherwise
     * each entry with netId >= 0, including NET_ID_UNKNOWN, takes the first unclaimed saved
     * network with the same SSID and security. Entries that find none are dropped from the result,
     * and entries with a negative netId pass through unchanged.
     */
    fun resolve(
        managed: List<WifiManaged>,
        saved: List<WifiSaved>?,
    ): List<WifiManaged> {
        if (saved == null) {
            return managed.map {
                if (it.netId >= 0) it.copy(netId = NET_ID_UNKNOWN) else it
            }
        }

        val claimed = mutableSetOf<Int>()
        val resolved = mutableMapOf<Int, Int>()
        managed.indices
            .filter { managed[it].netId >= 0 }
            // Live entries claim saved networks first, then released ones, then
            // retired ones, so a retired entry cannot take a live entry's network.
            .sortedBy { index ->
                when {
                    managed[index].id.startsWith(RETIRED_PREFIX) -> 2
                    managed[index].released -> 1
                    else -> 0
                }
            }
            .forEach { index ->
            val m = managed[index]
            val s = saved.firstOrNull { candidate ->
                candidate.netId !in claimed &&
                    candidate.ssid == m.ssid &&
                    candidate.security == m.security
            } ?: return@forEach
            claimed += s.netId
            resolved[index] = s.netId
        }
        return managed.indices.mapNotNull { index ->
            val m = managed[index]
            if (m.netId < 0) m else resolved[index]?.let { m.copy(netId = it) }
        }
    }

    // KeyMgmt bits: 1 WPA_PSK, 4 WPA2_PSK, 8 SAE, 0 NONE.
    fun securityOf(keyMgmt: BitSet, hasWepKey: Boolean): String? = when {
        // The checks run in order, so a mask with both WPA2_PSK and SAE reports wpa2. A NONE mask
        // with a WEP key, or a mask with none of these bits, yields null.
        keyMgmt.get(1) ||
            keyMgmt.get(4) -> SECURITY_WPA2

        keyMgmt.get(8) -> SECURITY_WPA3

        keyMgmt.get(0) && !hasWepKey -> SECURITY_OPEN

        else -> null
    }

    fun quoted(s: String) = "\"$s\""

    fun pskForConfig(password: String): String =
        if (isHexKey(password)) password else quoted(password)

    /**
     * Only a quoted value yields an SSID, with the quotes stripped: "\"home\"" gives home and
     * "\"\"" gives an empty string. The length check keeps a lone quote character from reaching
     * substring(1, 0).
     */
    fun ssidFromWifiInfo(raw: String?): String? =
        if (
            raw.isNullOrEmpty() ||
            raw == "<unknown ssid>" ||
            raw == "0x" ||
            raw.length < 2 ||
            !raw.startsWith("\"") ||
            !raw.endsWith("\"")
        ) {
            null
        } else {
            raw.substring(1, raw.length - 1)
        }
}
