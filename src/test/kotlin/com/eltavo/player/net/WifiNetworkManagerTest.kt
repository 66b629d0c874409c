/*
 * Runs WifiNetworkManager under Robolectric with the Wi-Fi feature declared and checks the report
 * it sends through its callback after each apply or restore. Without device owner it works in
 * suggestions mode, and a fresh manager's restore for the same device id reports the same list. As
 * device owner with location, it saves the networks and removes one dropped from a later payload.
 * Without location access the saved list cannot be read and every network fails.
 */
package com.eltavo.player.net

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import com.eltavo.player.admin.AdminReceiver
import com.eltavo.player.testing.SoftwareKeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WifiNetworkManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val wifi = context.getSystemService(WifiManager::class.java)!!
    /**
     * Each apply or restore adds one report here, which the tests count.
     */
    private val reports = mutableListOf<JSONObject>()

    /**
     * Two networks with ids and one without; the entry without an id appears in no result.
     */
    private val payload = JSONObject().put("networks", JSONArray()
        .put(JSONObject().put("id", "a").put("ssid", "Office").put("security", "wpa2").put("password", "secret123"))
        .put(JSONObject().put("id", "b").put("ssid", "Guest").put("security", "open"))
        .put(JSONObject().put("ssid", "NoId")))

    @Before
    fun device() {
        // Runs before each test, so every manager sees the test keystore and a device that has
        // Wi-Fi.
        SoftwareKeyStore.install()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, true)
    }

    private fun states(report: JSONObject): Map<String, String> {
        val results = report.getJSONArray("results")
        // Maps each result's id to its state so a whole report compares as one map.
        return (0 until results.length()).associate {
            results.getJSONObject(it).getString("id") to results.getJSONObject(it).getString("state")
        }
    }

    @Test
    fun suggestionAppReportsEachNetworkAndRestoreBringsTheListBack() {
        val manager = WifiNetworkManager(context) { reports.add(it) }
        manager.apply(payload, "dev1")
        assertEquals("suggestions", reports.single().getString("mode"))
        assertEquals(mapOf("a" to "suggested", "b" to "suggested"), states(reports.single()))
        manager.stop()

        WifiNetworkManager(context) { reports.add(it) }.apply {
            // A new manager with no apply of its own rebuilds the list for dev1, so the list
            // outlives the first instance.
            restore("dev1")
            stop()
        }
        // Restore sends exactly one report of its own.
        assertEquals(2, reports.size)
        assertEquals(mapOf("a" to "suggested", "b" to "suggested"), states(reports.last()))
    }

    @Test
    fun deviceOwnerSavesTheNetworks() {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(context, AdminReceiver::class.java))
        // Owner mode reads the saved list, which here needs fine location granted and location
        // turned on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)

        val manager = WifiNetworkManager(context) { reports.add(it) }
        manager.apply(payload, "dev1")
        assertEquals("owner", reports.single().getString("mode"))
        assertEquals(mapOf("a" to "applied", "b" to "applied"), states(reports.single()))
        // Saved SSIDs carry the quotes Android puts around them.
        @Suppress("DEPRECATION")
        assertEquals(listOf("\"Office\"", "\"Guest\""), wifi.configuredNetworks.map { it.SSID })

        // Connected elsewhere, so the dropped network is not in use.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setSSID("Lab")
            shadowOf(this).setNetworkId(42)
        })
        // The second payload holds only the Guest entry, so Office is no longer wanted.
        manager.apply(JSONObject().put("networks", JSONArray().put(payload.getJSONArray("networks").get(1))), "dev1")
        @Suppress("DEPRECATION")
        assertEquals("the dropped network is removed", listOf("\"Guest\""), wifi.configuredNetworks.map { it.SSID })
        manager.stop()
    }

    @Test
    fun savedListHiddenWithoutLocationFailsAsPermissionDenied() {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(context, AdminReceiver::class.java))
        // No location is granted or turned on in this test, so the saved list stays hidden.
        val manager = WifiNetworkManager(context) { reports.add(it) }
        manager.apply(payload, "dev1")
        assertEquals(mapOf("a" to "failed", "b" to "failed"), states(reports.single()))
        // The first result, for a, gives permission_denied as its reason.
        assertEquals("permission_denied", reports.single().getJSONArray("results").getJSONObject(0).getString("reason"))
        manager.stop()
    }
}
