/*
 * Keeps the device's saved Wi-Fi networks or network suggestions in line with a desired list and
 * reports each entry's outcome. apply (new list) and restore (start-up reload of the persisted
 * lists) both end in reconcile. reconcile refreshes the managed list from Android, asks WifiPlan
 * for Add, Update and Remove steps, and runs them through add, update and remove. desired, managed
 * and destructiveBlocked are shared by every path and persisted through saveManaged and write.
 * Network and Wi-Fi-switch events, plus retire and remove steps, schedule a debounced reconcile on
 * the main looper.
 */
package com.eltavo.player.net

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.eltavo.player.admin.STPolicy

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies a list of desired Wi-Fi networks to the device, keeps track of the saved networks it owns
 * and reports the per-network outcome through [onResult].
 */
class WifiNetworkManager(private val context: Context, private val onResult: (JSONObject) -> Unit) {

    /**
     * Main-looper handler; soon() and reconcile post reconcileSoon here, so the debounced runs
     * happen on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * Encrypted store for the desired and managed lists and the device stamp. When it is null,
     * read sees an empty list, write does nothing and memoryDevice stands in for the stamp.
     */
    private val store: SharedPreferences? = openStore(context)
    /**
     * Plain store holding only SSID and security of entries with netId >= 0. recoverOwned reads
     * it, so saved networks stay known even when the encrypted lists are lost.
     */
    private val ownedStore = context.getSharedPreferences("wifi_networks_owned", Context.MODE_PRIVATE)

    private var desired: List<WifiDesired> = emptyList()
    private var managed: List<WifiManaged> = emptyList()
    /**
     * While true, reconcile runs only Add steps and keeps its own managed list instead of adopting
     * the planner's.
     */
    private var destructiveBlocked = false
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var wifiStateReceiver: BroadcastReceiver? = null
    /**
     * JSON text of the last payload sent to onResult; report uses it to skip identical unforced
     * reports.
     */
    private var lastReport: String? = null
    /**
     * Set by update and remove during one reconcile; either one schedules a follow-up run after
     * SETTLE_MS.
     */
    private var retiredThisRun = false
    private var removedThisRun = false
    /**
     * Device id from the last call, used when the encrypted stamp cannot be read.
     */
    private var memoryDevice: String? = null

    fun mode(): String = modeFor(context)

    /**
     * read returns null when a list is unparsable or holds an invalid row; an empty store gives an
     * empty list. So only corrupt data blocks destructive steps, and a fresh install does not.
     */
    @Synchronized
    fun restore(deviceId: String) {
        val readDesired = read(KEY_DESIRED)
        val readManaged = read(KEY_MANAGED)
        desired = readDesired?.map(::desiredFrom) ?: emptyList()
        managed = readManaged?.map(::managedFrom) ?: emptyList()
        destructiveBlocked = readDesired == null || readManaged == null
        recoverOwned()
        releaseIfRepaired(deviceId)
        // Set after releaseIfRepaired, which does nothing for an empty id. Without a known device,
        // networks are only added, never updated or removed.
        if (deviceId.isEmpty()) destructiveBlocked = true
        if (mode() == "owner" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // savedNetworks trusts an empty configured list only when fine location is granted and
            // location is on; in owner mode the grant covers the permission half. Any failure is
            // ignored.
            try { STPolicy(context).grantSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) } catch (_: Throwable) {}
        }
        watchConnectivity()
        // force = false, so restoring an unchanged state sends no repeat report.
        if (desired.isNotEmpty() || managed.isNotEmpty()) reconcile(force = false)
    }

    /**
     * Drops entries missing id or ssid, but keeps unknown security values so the planner can
     * report them. A new list is authoritative, so destructiveBlocked is cleared. force = true
     * sends the report even if it matches the last one.
     */
    @Synchronized
    fun apply(payload: JSONObject, deviceId: String) {
        releaseIfRepaired(deviceId)
        // A payload without a networks array changes nothing beyond the re-pairing check already
        // done.
        val arr = payload.optJSONArray("networks") ?: return
        val next = buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("id", "").length == 0 || obj.optString("ssid", "").length == 0) continue
                add(desiredFrom(obj))
            }
        }
        desired = next
        destructiveBlocked = false
        // Only entries that restore's read accepts are stored; the others are still planned and
        // reported as unsupported in this run.
        write(KEY_DESIRED, JSONArray(next.filter { it.security in listOf("open", "wpa2", "wpa3") }.map(::toJson)))
        reconcile(force = true)
    }

    // When the screen was paired under another device id, everything tracked so far is released.
    private fun releaseIfRepaired(deviceId: String) {
        // An empty id neither releases nor stamps; restore blocks destructive steps for that case
        // instead.
        if (deviceId.isEmpty()) return
        // With the store unreadable or missing, the in-memory id from an earlier call is compared
        // instead. On the very first stamp it is null, which counts as different.
        val stamped = try { store?.getString(KEY_DEVICE, null) } catch (_: Throwable) { null } ?: memoryDevice
        // Example: stamped "A", called with "B", two unreleased managed entries. Both stay listed
        // with released = true, desired becomes empty, and both are persisted.
        if (stamped != deviceId && (managed.any { !it.released } || desired.isNotEmpty())) {
            Log.i(TAG, "wifi: paired as a new screen; ${managed.size} network(s) stay on the panel, released")
            managed = managed.map { it.copy(released = true) }
            desired = emptyList()
            saveManaged()
            write(KEY_DESIRED, JSONArray())
        }
        // The new id is stamped on every non-empty call, even when nothing was released.
        memoryDevice = deviceId
        try { store?.edit()?.putString(KEY_DEVICE, deviceId)?.commit() } catch (_: Throwable) {}
    }

    private fun recoverOwned() {
        // Unparsable ownership data is read as an empty list.
        val arr = try { JSONArray(ownedStore.getString(KEY_OWNED, null) ?: "[]") } catch (_: Throwable) { JSONArray() }
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val ssid = obj.optString("ssid")
            val security = obj.optString("security")
            if (ssid.isEmpty()) continue
            // An owned SSID and security pair already matched by a managed saved network (netId >=
            // 0) is not duplicated.
            val tracked = managed.any { it.netId >= 0 && it.ssid == ssid && it.security == security }
            // NET_ID_UNKNOWN is a placeholder id that is not negative, so the entry counts as a
            // saved network in every netId >= 0 check. It is marked released because its settings
            // are not known.
            if (!tracked) managed = managed + WifiManaged("owned:${UUID.randomUUID()}", ssid, security, false, null, null, WifiPlan.NET_ID_UNKNOWN, true)
        }
    }

    @Synchronized
    fun stop() {
        // Cancels any pending debounced run and unregisters both watchers. Nulling the fields lets
        // watchConnectivity register again later.
        handler.removeCallbacks(reconcileSoon)
        try { callback?.let { cm?.unregisterNetworkCallback(it) } } catch (_: Throwable) {}
        callback = null
        try { wifiStateReceiver?.let { context.unregisterReceiver(it) } } catch (_: Throwable) {}
        wifiStateReceiver = null
    }

    /**
     * One shared instance, so removeCallbacks can cancel an earlier post of it.
     */
    private val reconcileSoon = Runnable { reconcile(force = false) }

    @Synchronized
    fun reconcile(force: Boolean) {
        val mode = mode()
        // True when the saved-network list could be read, or in suggestions mode.
        val listing = refreshFromAndroid(mode)
        // Updates and removals, and adopting the planner's managed list, require a known saved
        // list and no block; otherwise only Add steps run.
        val direct = listing && !destructiveBlocked
        val result = WifiPlan.plan(desired, managed, situation(mode))
        if (direct) managed = result.managed
        val outcomes = result.outcomes.toMutableList()
        // Each run starts with both follow-up flags cleared.
        retiredThisRun = false
        removedThisRun = false
        for (step in result.steps) {
            if (!direct && step !is WifiStep.Add) continue
            val target = when (step) { is WifiStep.Update -> step.managed; is WifiStep.Remove -> step.managed; else -> null }
            if (target != null) {
                // The connection is read again before each Update or Remove, because earlier steps
                // may have changed it. Only Remove passes the managed list to inUse.
                val now = situation(mode)
                if (WifiPlan.inUse(target, now, if (step is WifiStep.Remove) managed else emptyList())) {
                    // A busy Update is reported as deferred with a wait reason. A busy Remove is
                    // skipped silently and left for a later run.
                    if (step is WifiStep.Update) outcomes.add(WifiOutcome(step.desired.id, "deferred", WifiPlan.waitReason(target, now)))
                    continue
                }
            }
            // A thrown step becomes a failed outcome: SecurityException gives permission_denied
            // and anything else rejected_by_android. Remove steps yield no outcome.
            val outcome = try { run(step, mode) } catch (t: Throwable) {
                Log.w(TAG, "wifi step ${step::class.simpleName} failed: ${t.javaClass.simpleName}")
                failure(step, if (t is SecurityException) "permission_denied" else "rejected_by_android")
            }
            outcome?.let(outcomes::add)
        }
        // Before Android O, saved-network changes are also written with saveConfiguration;
        // suggestions mode skips this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && mode != "suggestions" && result.steps.isNotEmpty()) {
            try { wifi?.saveConfiguration() } catch (_: Throwable) {}
        }
        // Persisted after every run, including rollbacks done inside add and update.
        saveManaged()
        // A retire or remove may change the saved networks and the connection, so another run is
        // scheduled once things settle.
        if (retiredThisRun || removedThisRun) {
            handler.removeCallbacks(reconcileSoon)
            handler.postDelayed(reconcileSoon, SETTLE_MS)
        }
        // Example: radio off and an outcome "applied" becomes "applied" with reason "wifi_off".
        // Its state is unchanged; failed outcomes keep their own reason.
        val radioOff = wifi != null && !wifi.isWifiEnabled
        report(
            outcomes.map { if (radioOff && (it.state == "applied" || it.state == "suggested")) it.copy(reason = "wifi_off") else it },
            force)
    }

    private fun run(step: WifiStep, mode: String): WifiOutcome? = when (step) {
        is WifiStep.Add -> add(step.desired, mode)
        is WifiStep.Update -> update(step.managed, step.desired, mode)
        is WifiStep.Remove -> { remove(step.managed, mode); null }
    }

    private fun failure(step: WifiStep, reason: String): WifiOutcome? = when (step) {
        is WifiStep.Add -> WifiOutcome(step.desired.id, "failed", reason)
        is WifiStep.Update -> WifiOutcome(step.desired.id, "failed", reason)
        is WifiStep.Remove -> null
    }

    private fun add(d: WifiDesired, mode: String): WifiOutcome {
        // Suggestions need Android Q. ERROR_ADD_DUPLICATE counts as success, and the entry is
        // tracked with netId -1, which marks it as a suggestion elsewhere.
        if (mode == "suggestions") {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return WifiOutcome(d.id, "unsupported", "rejected_by_android")
            val status = wifi!!.addNetworkSuggestions(listOf(suggestionFor(d)))
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS && status != WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE)
                return WifiOutcome(d.id, "failed", when (status) { WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED -> "permission_denied"; else -> "rejected_by_android" })
            managed = managed.filter { it.id != d.id } + managedFrom(d, -1)
            return WifiOutcome(d.id, "suggested")
        }
        // null means the saved list is unreadable, reported as permission_denied. A same-SSID
        // network not owned here is left alone.
        val used = configuredByHand(d) ?: return WifiOutcome(d.id, "failed", "permission_denied")
        if (used) return WifiOutcome(d.id, "failed", "already_configured_by_hand")
        // Recorded with the placeholder id and persisted before addNetwork, so the SSID is in the
        // ownership store even if the process dies mid-add. If that write fails, nothing is added.
        managed = managed.filter { it.id != d.id } + managedFrom(d, WifiPlan.NET_ID_UNKNOWN)
        if (!saveManaged()) { managed = managed.filter { it.id != d.id }; return WifiOutcome(d.id, "failed", "rejected_by_android") }
        val netId = addConfig(configFor(d), mode)
        // A negative id means Android refused; the placeholder entry is dropped again.
        if (netId < 0) { managed = managed.filter { it.id != d.id }; return WifiOutcome(d.id, "failed", "rejected_by_android") }
        // Enabled without forcing a connection attempt; the placeholder is then replaced by the
        // real netId.
        wifi!!.enableNetwork(netId, false)
        managed = managed.filter { it.id != d.id } + managedFrom(d, netId)
        return WifiOutcome(d.id, "applied")
    }

    private fun update(m: WifiManaged, d: WifiDesired, mode: String): WifiOutcome {
        val sameIdentity = m.ssid == d.ssid && m.security == d.security
        // Same SSID and security on a saved network: the config is updated in place under its
        // existing netId.
        if (sameIdentity && m.netId >= 0 && mode != "suggestions") {
            val config = configFor(d)
            config.networkId = m.netId
            val netId = wifi!!.updateNetwork(config)
            if (netId < 0) return WifiOutcome(d.id, "failed", "rejected_by_android")
            wifi!!.enableNetwork(netId, false)
            managed = managed.map { if (it.id == m.id) managedFrom(d, netId) else it }
            return WifiOutcome(d.id, "applied")
        }
        // Same identity as an existing suggestion. From R, add is called again without removing
        // first. Below R it is removed and re-added, and if that fails the old suggestion is
        // re-added.
        if (sameIdentity && m.netId < 0 && mode == "suggestions") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return add(d, mode)
            if (!remove(m, mode)) return WifiOutcome(d.id, "failed", "rejected_by_android")
            val outcome = try { add(d, mode) } catch (_: Throwable) { WifiOutcome(d.id, "failed", "rejected_by_android") }
            if (outcome.state != "suggested") try { add(WifiDesired(m.id, m.ssid, m.security, m.hidden, m.priority, m.password), mode) } catch (_: Throwable) {}
            return outcome
        }
        // Identity or kind changed. The old entry gets a new id so add's filter on d.id cannot
        // drop it. If the new network fails, anything under d.id is removed and the old entry
        // restored. If it succeeds, the old entry stays tracked under the new id and a follow-up
        // run is scheduled.
        val retired = m.copy(id = "retired:${UUID.randomUUID()}")
        managed = managed.map { if (it.id == m.id) retired else it }
        val outcome = try { add(d, mode) } catch (_: Throwable) { WifiOutcome(d.id, "failed", "rejected_by_android") }
        if (outcome.state != "applied" && outcome.state != "suggested") managed = managed.filter { it.id != d.id }.map { if (it.id == retired.id) m else it }
        else retiredThisRun = true
        return outcome
    }

    private fun remove(m: WifiManaged, mode: String): Boolean {
        // Negative netId means a suggestion. ERROR_REMOVE_INVALID (not present) also counts as
        // gone; below Q there is no suggestion to remove.
        val gone = if (m.netId < 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val status = wifi!!.removeNetworkSuggestions(listOf(suggestionFor(WifiDesired(m.id, m.ssid, m.security, m.hidden, m.priority, m.password))))
                status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS || status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_REMOVE_INVALID
            } else true
        } else if (mode == "suggestions") {
            // Reports success so no failure is raised; the network stays saved but is no longer
            // managed.
            Log.i(TAG, "wifi: cannot remove a saved network without device owner; it stays on the panel, released")
            managed = managed.map { if (it.id == m.id) it.copy(released = true) else it }
            removedThisRun = true
            return true
        } else {
            @Suppress("DEPRECATION")
            wifi!!.removeNetwork(m.netId) || savedNetworks()?.none { it.netId == m.netId } == true
        }
        if (gone) { managed = managed.filter { it.id != m.id }; removedThisRun = true }
        return gone
    }

    private fun refreshFromAndroid(mode: String): Boolean {
        // Saved networks are listed only outside suggestions mode; WifiPlan.resolve receives null
        // when they are unknown.
        val saved = if (mode != "suggestions") savedNetworks() else null
        managed = WifiPlan.resolve(managed, saved)
        val suggested = if (mode == "suggestions" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            try { wifi?.networkSuggestions?.map { it.ssid } } catch (_: Throwable) { null } else null
        // On R and later, suggestion entries whose SSID Android no longer lists are dropped;
        // saved-network entries are kept.
        if (suggested != null) managed = managed.filter { it.netId >= 0 || suggested.contains(it.ssid) }
        return mode == "suggestions" || saved != null
    }

    private fun savedNetworks(): List<WifiSaved>? {
        // A SecurityException or a null list means unknown, not empty.
        val configured = try { @Suppress("DEPRECATION") wifi?.configuredNetworks } catch (_: SecurityException) { return null } ?: return null
        // On Q and later, an empty list without location permission and location on is treated as
        // unknown.
        if (configured.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !locationVisible()) return null
        // The SSID is unquoted; security comes from the key-management bits and whether any WEP
        // key is set.
        return configured.map { c -> WifiSaved(c.networkId, WifiPlan.ssidFromWifiInfo(c.SSID).orEmpty(), WifiPlan.securityOf(c.allowedKeyManagement, c.wepKeys?.any { !it.isNullOrEmpty() } == true)) }
    }

    private fun locationVisible(): Boolean {
        val location = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && location?.isLocationEnabled == true
    }

    private fun addConfig(c: WifiConfiguration, mode: String): Int {
        // In owner mode on S and later, the privileged call is used, and any non-success status
        // maps to -1 like a failed addNetwork.
        if (mode == "owner" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val result = wifi!!.addNetworkPrivileged(c)
            return if (result.statusCode == WifiManager.AddNetworkResult.STATUS_SUCCESS) result.networkId else -1
        }
        return (@Suppress("DEPRECATION") wifi!!.addNetwork(c))
    }

    private fun configuredByHand(d: WifiDesired): Boolean? {
        val ours = managed.filter { it.netId >= 0 }.map { it.netId }.toSet()
        val saved = savedNetworks() ?: return null
        // Only the SSID is compared. Example: saved (5, "Lobby") with our netIds {7} gives true
        // for a desired "Lobby".
        return saved.any { it.ssid == d.ssid && it.netId !in ours }
    }

    private fun configFor(d: WifiDesired): WifiConfiguration {
        val c = WifiConfiguration()
        // The SSID is quoted. Priority is set only when given, and an unknown security value sets
        // no key management.
        c.SSID = WifiPlan.quoted(d.ssid)
        c.hiddenSSID = d.hidden
        d.priority?.let { c.priority = it }
        when (d.security) {
            "open" -> c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            "wpa2" -> { c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK); c.preSharedKey = WifiPlan.pskForConfig(d.password.orEmpty()) }
            "wpa3" -> {
                // Below Q nothing marks the config as SAE; only the quoted password is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) c.setSecurityParams(WifiConfiguration.SECURITY_TYPE_SAE)
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE)
                c.preSharedKey = WifiPlan.quoted(d.password.orEmpty())
            }
        }
        return c
    }

    private fun suggestionFor(d: WifiDesired): WifiNetworkSuggestion {
        // Open networks get no passphrase, and the hidden flag is applied only from R.
        val b = WifiNetworkSuggestion.Builder().setSsid(d.ssid)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) b.setIsHiddenSsid(d.hidden)
        d.priority?.let { b.setPriority(it) }
        when (d.security) {
            "wpa2" -> b.setWpa2Passphrase(d.password.orEmpty())
            "wpa3" -> b.setWpa3Passphrase(d.password.orEmpty())
        }
        return b.build()
    }

    private fun situation(mode: String): WifiSituation {
        val info = try { wifi?.connectionInfo } catch (_: Throwable) { null }
        // A negative networkId means no saved network is current.
        val id = info?.networkId?.takeIf { it >= 0 }
        // Counts non-VPN Wi-Fi networks; -1 if the query throws.
        val wifis = try { cm?.allNetworks?.count { cm!!.getNetworkCapabilities(it)?.let { c -> c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) } == true } ?: 0 } catch (_: Throwable) { -1 }
        // Settled when any Wi-Fi network exists, an id is known or the supplicant completed.
        // Example: two networks give settled true with no id or SSID.
        val settled = wifis != 0 || id != null || info?.supplicantState == SupplicantState.COMPLETED
        // With more than one Wi-Fi network (or an unknown count) the current connection cannot be attributed.
        if (wifis in 0..1) {
            @Suppress("DEPRECATION")
            val ssid = WifiPlan.ssidFromWifiInfo(info?.ssid)
            return WifiSituation(mode, Build.VERSION.SDK_INT, settled, id, ssid)
        }
        return WifiSituation(mode, Build.VERSION.SDK_INT, true, null, null)
    }

    private fun watchConnectivity() {
        // Each watcher is registered once. The receiver is not exported, and the callback uses a
        // default request.
        if (wifiStateReceiver == null) {
            val r = object : BroadcastReceiver() { override fun onReceive(ctx: Context, intent: Intent) = soon() }
            try { ContextCompat.registerReceiver(context, r, IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED); wifiStateReceiver = r }
            catch (t: Throwable) { Log.w(TAG, "wifi: cannot watch the Wi-Fi switch: ${t.message}") }
        }
        if (callback == null && cm != null) {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = soon()
                override fun onLost(network: Network) = soon()
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = soon()
            }
            try { cm.registerNetworkCallback(NetworkRequest.Builder().build(), cb); callback = cb }
            catch (t: Throwable) { Log.w(TAG, "wifi: cannot watch connectivity: ${t.message}") }
        }
    }

    private fun soon() {
        // Events are ignored while nothing is tracked. Otherwise a burst of events within 4 s
        // collapses into one reconcile 4 s after the last.
        if (desired.isEmpty() && managed.isEmpty()) return
        handler.removeCallbacks(reconcileSoon)
        handler.postDelayed(reconcileSoon, SETTLE_MS)
    }

    private fun report(outcomes: List<WifiOutcome>, force: Boolean) {
        val ids = desired.map { it.id }.toSet()
        val results = JSONArray()
        // Only outcomes for ids still desired are sent, so retired and placeholder ids never
        // appear.
        for (o in outcomes.filter { it.id in ids }) {
            results.put(JSONObject().put("id", o.id).put("state", o.state).apply { o.reason?.let { put("reason", it) } })
        }
        val payload = JSONObject().put("mode", mode()).put("results", results)
        val signature = payload.toString()
        if (!force && signature == lastReport) return
        lastReport = signature
        onResult(payload)
    }

    /**
     * Any invalid row or non-object element invalidates the whole list (null). A missing key gives
     * an empty list.
     */
    private fun read(key: String): List<JSONObject>? = try {
        val arr = JSONArray(store?.getString(key, null) ?: "[]")
        (0 until arr.length()).map { arr.get(it) as JSONObject }.also { rows ->
            if (rows.any { it.optString("id").isEmpty() || it.optString("ssid").isEmpty() || it.optString("security") !in listOf("open", "wpa2", "wpa3") }) return null
        }
    } catch (_: Throwable) { null }

    /**
     * commit writes synchronously; failures are logged and ignored, and nothing is written without
     * a store.
     */
    private fun write(key: String, arr: JSONArray) { try { store?.edit()?.putString(key, arr.toString())?.commit() } catch (t: Throwable) { Log.w(TAG, "wifi: store write failed: ${t.message}") } }

    /**
     * The result reflects only the ownership write. Every netId >= 0 entry is listed there,
     * including released and placeholder ones.
     */
    private fun saveManaged(): Boolean {
        write(KEY_MANAGED, JSONArray(managed.map(::toJson)))
        val owned = managed.filter { it.netId >= 0 }.map { JSONObject().put("ssid", it.ssid).put("security", it.security) }
        return try { ownedStore.edit().putString(KEY_OWNED, JSONArray(owned).toString()).commit() } catch (t: Throwable) { Log.w(TAG, "wifi: ownership write failed: ${t.message}"); false }
    }

    /**
     * A missing security defaults to wpa2. Absent or JSON-null priority and password become null,
     * and a missing net_id becomes -1.
     */
    private fun desiredFrom(o: JSONObject) = WifiDesired(o.optString("id"), o.optString("ssid"), o.optString("security", "wpa2"), o.optBoolean("hidden", false), if (o.has("priority") && !o.isNull("priority")) o.optInt("priority") else null, if (o.has("password") && !o.isNull("password")) o.optString("password") else null)
    private fun managedFrom(o: JSONObject) = WifiManaged(o.optString("id"), o.optString("ssid"), o.optString("security", "wpa2"), o.optBoolean("hidden", false), if (o.has("priority") && !o.isNull("priority")) o.optInt("priority") else null, if (o.has("password") && !o.isNull("password")) o.optString("password") else null, o.optInt("net_id", -1), o.optBoolean("released", false))
    private fun managedFrom(d: WifiDesired, netId: Int) = WifiManaged(d.id, d.ssid, d.security, d.hidden, d.priority, d.password, netId)
    /**
     * Null priority and password are written as JSON null so they read back as null.
     */
    private fun toJson(d: WifiDesired) = JSONObject().put("id", d.id).put("ssid", d.ssid).put("security", d.security).put("hidden", d.hidden).put("priority", d.priority ?: JSONObject.NULL).put("password", d.password ?: JSONObject.NULL)
    private fun toJson(m: WifiManaged) = toJson(WifiDesired(m.id, m.ssid, m.security, m.hidden, m.priority, m.password)).put("net_id", m.netId).put("released", m.released)

    companion object {
        private const val TAG = "WifiNetworks"
        private const val KEY_DESIRED = "desired"
        private const val KEY_MANAGED = "managed"
        private const val KEY_DEVICE = "device_id"
        private const val KEY_OWNED = "owned"
        // Delay before a debounced or follow-up reconcile, in milliseconds.
        private const val SETTLE_MS = 4000L

        fun modeFor(context: Context): String {
            // Wi-Fi counts as present only when the feature is declared and the service exists. A
            // failed owner check is treated as not owner.
            val hasWifi = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI) &&
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) != null
            val owner = try { STPolicy(context).isDeviceOwner() } catch (_: Throwable) { false }
            return WifiModeLogic.mode(Build.VERSION.SDK_INT, owner, hasWifi)
        }

        // Keys use AES-256. If the store cannot be created, the lists live only in memory.
        private fun openStore(context: Context): SharedPreferences? = try {
            val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(context, "wifi_networks_secure", key, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        } catch (t: Throwable) { Log.w(TAG, "wifi: Keystore-backed store unavailable, keeping the list in memory only: ${t.message}"); null }
    }
}
