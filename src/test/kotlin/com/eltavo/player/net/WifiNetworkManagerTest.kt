package com.eltavo.player.net

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import com.eltavo.player.admin.AdminReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import android.app.admin.DevicePolicyManager

@RunWith(RobolectricTestRunner::class)
class WifiNetworkManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val reports = mutableListOf<JSONObject>()

    private fun payload() = JSONObject().put("networks", JSONArray()
        .put(JSONObject().put("id", "a").put("ssid", "Office").put("security", "wpa2").put("password", "secret123"))
        .put(JSONObject().put("id", "b").put("ssid", "Guest").put("security", "open")))

    private fun manager(): WifiNetworkManager {
        com.eltavo.player.testing.SoftwareKeyStore.install()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI, true)
        return WifiNetworkManager(context) { reports.add(it) }
    }

    @Test
    fun suggestionApp() {
        val m = manager()
        m.apply(payload(), "dev1")
        println("SUGG " + reports)
        val wifi = context.getSystemService(WifiManager::class.java)!!
        println("SUGG list " + wifi.networkSuggestions.map { it.ssid })
        m.stop()
        val again = WifiNetworkManager(context) { reports.add(it) }
        again.restore("dev1")
        println("RESTORE " + reports)
    }

    @Test
    fun owner() {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(context, AdminReceiver::class.java))
        val m = manager()
        m.apply(payload(), "dev1")
        println("OWNER " + reports)
        val wifi = context.getSystemService(WifiManager::class.java)!!
        println("OWNER list " + wifi.configuredNetworks.map { it.SSID + ":" + it.networkId })
    }
}
