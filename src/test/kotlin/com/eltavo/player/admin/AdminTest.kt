/*
 * Covers the device-admin side with Robolectric. Provisioning intents are resolved from the
 * manifest and run through ProvisioningActivity, and the tests check the result and what reaches
 * the remote_display preferences. They also check OsHealth's update counts before and after a
 * shadowed device owner and pending update, and ManagedLogic's choice of when self-update stands
 * down.
 */
package com.eltavo.player.admin

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdateInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import com.eltavo.player.telemetry.OsHealth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the preferences of the current test's application.
     */
    private val prefs get() = context.getSharedPreferences("remote_display", Context.MODE_PRIVATE)

    /** Resolves [action] through the manifest and starts the activity as Android does. */
    private fun provision(action: String, serverUrl: String?): Pair<Int, Intent?> {
        val intent = Intent(action).setPackage(context.packageName)
        // A null serverUrl sends no bundle at all, which is the path where
        // ProvisioningExtras.apply returns at once.
        if (serverUrl != null) {
            intent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                PersistableBundle().apply {
                    putString("server_url", serverUrl)
                    // The spaces are deliberate: the stored name is trimmed to Lobby.
                    putString("device_name", " Lobby ")
                },
            )
        }
        val info = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(info.packageName, info.name)
        val activity = Robolectric.buildActivity(ProvisioningActivity::class.java, intent).setup().get()
        // The activity must finish itself once it has set its result.
        assertTrue(activity.isFinishing)
        return shadowOf(activity).resultCode to shadowOf(activity).resultIntent
    }

    @Test
    fun provisioningModeQueryAnswersFullyManagedAndStoresTheExtras() {
        val (code, result) = provision(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, "https://signage.example/")
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            result!!.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1),
        )
        // StConfig normalization drops the trailing slash of the URL that was sent.
        assertEquals("https://signage.example", prefs.getString("server_url", null))
        assertEquals("Lobby", prefs.getString("device_name", null))
    }

    @Test
    fun complianceActionGetsPlainOkAndAConfiguredDeviceKeepsItsServer() {
        // A stored server and device id make StConfig.mayApply false, so the new extras must be
        // ignored.
        prefs.edit().putString("server_url", "https://old.example").putString("device_id", "d1").commit()
        val (code, result) = provision(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, "https://new.example")
        assertEquals(Activity.RESULT_OK, code)
        // Compared with == true because the result intent may be null.
        assertFalse(result?.hasExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE) == true)
        assertEquals("https://old.example", prefs.getString("server_url", null))
        assertNull(prefs.getString("device_name", null))
    }

    @Test
    fun badUrlOrNoBundleChangesNothing() {
        // An ftp URL fails StConfig.parse, and a missing bundle stops apply early, so neither
        // writes anything.
        provision(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, "ftp://signage.example")
        provision(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, null)
        assertNull(prefs.getString("server_url", null))
    }

    @Test
    fun osHealthReportsPendingUpdatesOnlyForTheDeviceOwner() {
        val report = OsHealth.report(context)
        // Without device ownership, pendingSystemUpdate returns null, which is reported as JSON
        // null.
        assertEquals(JSONObject.NULL, report.get("updates"))
        assertEquals(JSONObject.NULL, report.get("security_updates"))
        assertFalse(report.getBoolean("auto_update_supported"))

        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(context, AdminReceiver::class.java))
        // As owner with nothing pending, the lookup gives false to false, so zero updates are
        // reported.
        assertEquals(0, OsHealth.report(context).get("updates"))
        shadowOf(dpm).setPendingSystemUpdate(
            SystemUpdateInfo.of(1000L, true))
        val pending = OsHealth.report(context)
        assertEquals(1, pending.get("updates"))
        assertEquals(1, pending.get("security_updates"))
        shadowOf(dpm).setPendingSystemUpdate(
            SystemUpdateInfo.of(1000L, false))
        assertEquals(0, OsHealth.report(context).get("security_updates"))
    }

    @Test
    fun selfUpdateStandsDownOnlyForAForeignDeviceOwner() {
        // Another package holds device owner, so with the first argument false, installs belong to
        // it.
        val foreignOwner = listOf(ManagedLogic.Admin("com.other.dpc", isDeviceOwner = true))
        val foreign = ManagedLogic.foreignDpcOwnsInstalls(false, "com.eltavo.player", foreignOwner)
        assertTrue(foreign)
        assertTrue(ManagedLogic.standDownFromSelfOta(foreign, serverAllowsManaged = false))
        // Standing down needs both a foreign owner and serverAllowsManaged false.
        assertFalse(ManagedLogic.standDownFromSelfOta(foreign, serverAllowsManaged = true))
        assertFalse(ManagedLogic.foreignDpcOwnsInstalls(true, "com.eltavo.player", foreignOwner))
        // This app as device owner, next to another package that is only profile owner, does not
        // count as foreign ownership.
        assertFalse(ManagedLogic.foreignDpcOwnsInstalls(false, "com.eltavo.player", listOf(
            ManagedLogic.Admin("com.eltavo.player", isDeviceOwner = true),
            ManagedLogic.Admin("com.other.dpc", isProfileOwner = true),
        )))
    }
}
