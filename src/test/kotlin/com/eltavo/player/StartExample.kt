/*
 * Walks through a first start as a Robolectric test that prints its results instead of asserting
 * them. A provisioning-mode query carrying admin extras is resolved through the manifest and run
 * through ProvisioningActivity, and the test prints the result code, the chosen mode and the
 * stored server URL. It then parses a two-step campaign and builds a one-network Wi-Fi plan.
 */
package com.eltavo.player

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import org.robolectric.RuntimeEnvironment
import com.eltavo.player.admin.ProvisioningActivity
import com.eltavo.player.net.WifiDesired
import com.eltavo.player.net.WifiPlan
import com.eltavo.player.net.WifiSituation
import com.eltavo.player.player.Campaign
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: Android hands the provisioning intent to the app, then a few of the
 * player's library calls. Run with `mvn -B -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        val intent = Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
            .setPackage(context.packageName)
            .putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                PersistableBundle().apply {
                    // This is stored without its trailing slash, because the extras are normalized
                    // like the config file.
                    putString("server_url", "https://signage.example/")
                    putString("device_name", "Lobby")
                },
            )
        // Resolution goes through the manifest's intent filters, and the !! ends the run if no
        // activity answers the action.
        val resolved = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        println("resolved: ${resolved.name}")
        // Names the resolved class explicitly, as the platform does when it launches the chosen
        // activity.
        intent.setClassName(resolved.packageName, resolved.name)
        // setup drives the activity from creation through to resume, and the activity sets its
        // result along the way.
        val activity = Robolectric.buildActivity(ProvisioningActivity::class.java, intent).setup().get()
        val shadow = shadowOf(activity)
        println("result: ${if (shadow.resultCode == Activity.RESULT_OK) "RESULT_OK" else shadow.resultCode}")
        // -1 is printed when the result carries no mode extra.
        println("mode: ${shadow.resultIntent?.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1)}" +
            " (fully managed is ${DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE})")
        val prefs = context.getSharedPreferences("remote_display", Context.MODE_PRIVATE)
        println("stored server_url: ${prefs.getString("server_url", null)}")

        val campaign = Campaign.parse(JSONObject("""{"campaign":{"steps":[
            {"type":"item","item":{"content_id":"c1","duration_sec":5}},
            {"type":"item","item":{"content_id":"c2","duration_sec":0.2}}]}}"""))
        println("Campaign.parse: ${campaign?.steps?.map { it.durationMs }} ms")
        val plan = WifiPlan.plan(
            listOf(WifiDesired("n1", "Office", "wpa2", false, null, "secret123")),
            emptyList(),
            WifiSituation("suggestions", 34, true, null, null),
        )
        println("WifiPlan.plan: ${plan.steps}")
    }
}
