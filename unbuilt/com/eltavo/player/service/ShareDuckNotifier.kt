/*
 * Forwards a duck flag to the service's onShareDuck callback if one is set, and logs any failure
 * instead of rethrowing it.
 */
package com.eltavo.player.service

import android.util.Log

private const val TAG = "WebSocketService"

private class ShareDuckNotifier(private val service: WebSocketService) : (Boolean) -> Unit {
    override fun invoke(duck: Boolean) {
        try { service.onShareDuck?.invoke(duck) } catch (e: Throwable) { Log.e(TAG, "share duck: ${e.message}") }
    }
}
