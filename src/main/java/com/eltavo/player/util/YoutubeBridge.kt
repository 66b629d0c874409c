package com.eltavo.player.util

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Bridge exposed to the YouTube page's JavaScript so that the end of playback
 * can reach native code.
 *
 * @JavascriptInterface methods run on a background thread; the callback is
 * posted to the main looper before it is invoked.
 */
class YoutubeBridge(private val onEnded: (generation: String) -> Unit) {
    /**
     * Bound to the main looper explicitly, so callbacks land on the UI thread whichever thread
     * constructs the bridge.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onEnded(generation: String) {
        // Here onEnded is the constructor lambda, not this method, so there is no recursion.
        handler.post { onEnded.invoke(generation) }
    }
}
