package com.eltavo.player

import android.util.Log
import com.eltavo.player.data.CacheJanitor
import com.eltavo.player.data.SlideMedia
import com.eltavo.player.data.SlidePageCache
import com.eltavo.player.player.Campaign
import com.eltavo.player.player.OfflineGate
import com.eltavo.player.player.OfflinePlan
import org.json.JSONArray
import org.json.JSONObject

/**
 * Post-sync work: throttled cache sweep, media/page/bundle downloads and pruning,
 * then playback start on the main loop.
 */
private class ServiceSyncAction(
    private val data: JSONObject,
    private val assignments: JSONArray,
    private val contentChanged: Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Throttled orphan sweep: runs when the content changed, or when the last sweep
        // is older than 30 minutes. Skipped on an empty assignment list. The currently
        // playing content and every offline-plan dependency are kept alongside the ids
        // referenced by the sync data.
        if (assignments.length() > 0 &&
            (contentChanged || System.currentTimeMillis() - activity.lastCacheSweepMs > 1_800_000L)
        ) {
            // The timestamp is stamped before the sweep runs, so a sweep that throws still waits
            // the full 30 minutes (1,800,000 ms) before the next unforced try.
            activity.lastCacheSweepMs = System.currentTimeMillis()
            try {
                val refs = CacheJanitor.referencedIds(data).toMutableSet()
                val playing = activity.playlistController.currentContentId
                // The playing item is kept even when the new sync data no longer references it, so
                // the sweep never deletes the file on screen.
                if (!playing.isNullOrEmpty()) refs.add(playing)
                activity.offlinePlanJson?.let { plan ->
                    for (dep in OfflinePlan.dependencies(plan)) {
                        // A JSON null content_id would read back as the text "null" through
                        // optString, so it is mapped to empty and skipped.
                        val cid = if (dep.isNull("content_id")) "" else dep.optString("content_id", "")
                        if (cid.isNotEmpty()) refs.add(cid)
                    }
                }
                // All ids are gathered before the sweep; any dependency missing from refs is open
                // to deletion.
                val sweep = activity.cacheJanitor.sweep(refs)
                // Let the download coordinator forget content the janitor just deleted.
                for (id in sweep.deletedIds) activity.downloadCoordinator.forget(id)
            } catch (e: Exception) {
                Log.w("MainActivity", "cache sweep failed: ${e.message}")
            }
        }

        // The plannable set: every assignment plus any campaign overlay item.
        val plannable = JSONArray().apply {
            for (i in 0 until assignments.length()) put(assignments.getJSONObject(i))
        }
        try {
            // A parse or shape error here leaves the plannable set as the plain assignments; later
            // steps still run.
            for (overlayItem in Campaign.items(Campaign.parse(data))) plannable.put(overlayItem)
        } catch (e: Exception) { /* overlay is best-effort media prefetch */ }
        try {
            for (item in SlideMedia.indexItems(plannable)) {
                // Reset the retry backoff on content change so fresh content is due now.
                if (contentChanged) activity.downloadCoordinator.resetBackoff(item.contentId)
                // Slide media items go through the same coordinator as plain content, so one
                // backoff reset per content change applies to both.
                activity.downloadCoordinator.ensure(item.contentId, item.filepath, item.rev)
            }
        } catch (e: Exception) { android.util.Log.w("MainActivity", "slide media: ${e.message}") }

        // Pre-cache the pages of widgets that hold the slide offline, keyed by
        // (widget_id, rev, mode), fetched on a background executor.
        try {
            // A LinkedHashSet drops duplicate keys, so a page assigned twice is pruned against and
            // fetched once, in first-seen order.
            val pageKeys = LinkedHashSet<SlidePageCache.Key>()
            for (i in 0 until plannable.length()) {
                val asset = plannable.optJSONObject(i) ?: continue
                if (!OfflineGate.holdsPage(
                        asset.optString("widget_type", ""),
                        asset.optBoolean("widget_offline", false))) continue
                if (asset.isNull("widget_id")) continue
                val widgetId = asset.optString("widget_id", "")
                // An id that fails safeId is left out of pageKeys, so prune also treats any cached
                // copy of it as unassigned.
                if (!SlidePageCache.safeId(widgetId)) continue  // path-unsafe: never cached
                pageKeys.add(SlidePageCache.Key(
                    widgetId,
                    asset.optLong("widget_rev", 0L),
                    asset.optInt("transparent_bg", 0) == 1))  // mode is part of identity
            }
            // Evict cached pages no longer assigned to this player. Skipped on an
            // empty assignment list.
            if (assignments.length() > 0) activity.slidePages.prune(pageKeys)

            // Prefetch each page as its own task on the background executor.
            val serverUrl = activity.config.serverUrl
            val deviceId = activity.config.deviceId
            for (key in pageKeys) {
                activity.slidePageExecutor.execute {
                    // A false result is only logged; no retry is queued from here, so the next
                    // sync tries again.
                    if (!activity.slidePages.fetch(serverUrl, deviceId, key)) {
                        android.util.Log.w("MainActivity",
                            "slide page ${key.widgetId} rev ${key.rev}: not cached yet")
                    }
                }
            }
        } catch (e: Exception) { android.util.Log.w("MainActivity", "slide pages: ${e.message}") }

        // Download plain content items; widget items are skipped.
        for (i in 0 until plannable.length()) {
            val asset = plannable.getJSONObject(i)
            val widgetId = if (asset.isNull("widget_id")) "" else asset.optString("widget_id", "")
            // Widget items are handled by the page cache above, not by the content downloader.
            if (widgetId.isNotEmpty()) continue
            val ccId = if (asset.isNull("content_id")) "" else asset.optString("content_id", "")
            if (ccId.isEmpty()) continue
            val ccFilename = asset.optString("filename", "content")
            val ccRev = asset.optLong("content_rev", 0L)
            // A remote-url item ships no bytes: ack it 'ready' without touching the downloader.
            val ccRemoteUrl = if (asset.isNull("remote_url")) null else asset.optString("remote_url", null)
            if (!ccRemoteUrl.isNullOrEmpty()) {
                // ackContentOnce is used so repeated syncs do not re-ack the same item.
                activity.ackContentOnce(ccId, "ready"); continue
            }
            // Reset the retry backoff on content change so fresh content is due now.
            if (contentChanged) activity.downloadCoordinator.resetBackoff(ccId)
            activity.downloadCoordinator.ensure(ccId, ccFilename, ccRev)
            // An image with a video-variant revision: request its video variant.
            val exportRev = if (asset.isNull("image_as_video_revision")) 0L
            else asset.optLong("image_as_video_revision", 0L)
            // Both conditions are needed: a revision of 0 means no variant, and only image MIME
            // types get one.
            if (exportRev > 0L && asset.optString("mime_type", "").startsWith("image/")) {
                activity.requestImageAsVideoVariant(ccId, exportRev)
            }
            val mimeType = asset.optString("mime_type", "")
            if (mimeType == "application/vnd.screentinker.bundle+zip") {
                val bundles = activity.bundleCache
                // The bundle is fetched only when this exact (id, rev) pair is absent, so a new
                // revision refetches.
                if (!bundles.isCached(ccId, ccRev)) {
                    activity.bundleCache.fetch(activity.config.serverUrl, ccId, ccRev)
                }
            }
        }

        // Warm the cache for the default content, unless it is a remote-url item.
        run {
            // Each read returns from run on failure, so a malformed default_content skips only
            // this warm-up.
            val defaultContent = try {
                if (data.isNull("default_content")) null
                else data.optJSONObject("default_content")
            } catch (_: Exception) { null } ?: return@run
            val ccId = try {
                if (defaultContent.isNull("content_id")) "" else defaultContent.optString("content_id", "")
            } catch (_: Exception) { return@run }
            val ccRemoteUrl = try {
                if (defaultContent.isNull("remote_url")) null
                else defaultContent.optString("remote_url", null)
            } catch (_: Exception) { return@run }
            try {
                if (ccId.isNotEmpty() && ccRemoteUrl.isNullOrEmpty()) {
                    val filename = defaultContent.optString("filename", "default")
                    val revision = defaultContent.optLong("content_rev", 0)
                    activity.downloadCoordinator.ensure(ccId, filename, revision)
                }
            } catch (_: Exception) {}
        }

        // Prune cache entries no longer in the playlist
        try {
            val contentIds = mutableSetOf<String>()
            // The plannable set counts here, so the bundles of campaign overlay items fetched
            // above are kept.
            for (i in 0 until plannable.length()) {
                val asset = plannable.getJSONObject(i)
                if (!asset.isNull("content_id")) contentIds.add(asset.optString("content_id", ""))
            }
            // An empty id set skips pruning instead of clearing every cached bundle.
            if (contentIds.isNotEmpty()) activity.bundleCache.pruneToPlaylist(contentIds)
        } catch (_: Exception) {}

        // Start playback on the main loop, unless zones or a wall canvas are active.
        activity.handler.post {
            // Zones or a wall canvas drive their own playback, so starting the playlist would
            // conflict.
            if ((activity.zoneManager?.hasZones() == true) ||
                (activity.wallZones?.isActive() == true)) return@post
            activity.playlistController.startIfNeeded()
        }
    }
}
