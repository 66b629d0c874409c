/*
 * Bundles plan output: ordered steps, outcomes, deferred removals and the adopted ledger.
 */
package com.eltavo.player.net

data class WifiPlanResult(
    val steps: List<WifiStep>,
    val outcomes: List<WifiOutcome>,
    val removalsWaiting: List<WifiManaged>,
    val managed: List<WifiManaged> = emptyList(),
)
