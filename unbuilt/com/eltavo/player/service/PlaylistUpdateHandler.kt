/*
 * Handles a playlist-update socket event whose first argument must be a JSONObject; anything else
 * is logged and dropped. Trigger content ids are replaced at once on the calling thread. The power
 * schedule, the endpoint targets and the playlist callback are then posted as three separate tasks
 * to the service handler, each wrapped so that a failure is only logged.
 */
package com.eltavo.player.service

import android.util.Log

import com.eltavo.player.data.DeletedDeviceWipe

import io.socket.client.Socket

import org.json.JSONObject

private const val TAG = "WebSocketService"

private class PlaylistUpdateHandler(
    private val socket: Socket,
    private val service: WebSocketService,
) : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        // An empty args array or a payload of any other type gives null here.
        val data = args.firstOrNull() as? JSONObject
        if (data == null) {
            Log.w(TAG, "playlist-update with non-JSONObject payload: ${args.firstOrNull()}")
            return
        }
        Log.i(TAG, "Playlist update received, assignments=${data.optJSONArray("assignments")?.length() ?: "null"}")
        // Refresh the trigger content ids from this playlist's triggers.
        data.optJSONArray("triggers")?.let {
            service.lastTriggerContentIds = DeletedDeviceWipe.triggerContentIds(it)
        }
        // Adopt the power schedule on the handler's thread.
        service.handler.post {
            try { service.powerSchedule?.update(data.optJSONObject("power_schedule")) } catch (e: Throwable) { Log.w(TAG, "power schedule adopt: ${e.message}") }
        }
        // Update the endpoint poller's targets, then persist them.
        service.handler.post {
            try {
                // persist follows update in the same task, so it runs after the new endpoints have
                // been applied.
                service.endpointPoller?.update(data.optJSONArray("endpoints"))
                service.endpointPoller?.persist()
            } catch (e: Throwable) { Log.w(TAG, "endpoint adopt: ${e.message}") }
        }
        service.handler.post {
            try { service.onPlaylistUpdate?.invoke(data) } catch (e: Throwable) { Log.e(TAG, "onPlaylistUpdate cb: ${e.message}") }
        }
    }
}
