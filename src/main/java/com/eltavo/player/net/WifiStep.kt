/*
 * Each step adds a desired entry, removes a managed one, or updates managed to desired.
 */
package com.eltavo.player.net

sealed class WifiStep {
    data class Add(val desired: WifiDesired) : WifiStep()
    data class Update(val managed: WifiManaged, val desired: WifiDesired) : WifiStep()
    data class Remove(val managed: WifiManaged) : WifiStep()
}
