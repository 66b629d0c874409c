package com.eltavo.player.util

import android.webkit.WebViewClient

/**
 * Policy for when the WebView should retry a failed load.
 */
object WebViewRetryPolicy {

    /** Delays in ms for successive retries (exponential-ish backoff, capped). */
    private val BACKOFF_MS = longArrayOf(2_000, 4_000, 8_000, 15_000, 30_000)

    /** WebView error codes that should trigger a silent retry. */
    private val RETRYABLE_ERRORS = setOf(
        WebViewClient.ERROR_HOST_LOOKUP,      // DNS/host not found (e.g. no WiFi)
        WebViewClient.ERROR_CONNECT,          // connection refused/failed
        WebViewClient.ERROR_TIMEOUT,          // timeout
        WebViewClient.ERROR_IO,              // IO error
        WebViewClient.ERROR_PROXY_AUTHENTICATION,
        WebViewClient.ERROR_TOO_MANY_REQUESTS,
        WebViewClient.ERROR_UNKNOWN
    )

    /**
     * Error codes outside this set, such as SSL or file errors, never trigger a retry.
     */
    fun shouldRetryError(errorCode: Int): Boolean = errorCode in RETRYABLE_ERRORS

    /**
     * Attempts 0 and 1 both wait 2 s; attempt 3 waits 8 s; attempt 5 and beyond stay at 30 s.
     */
    fun delayMsFor(attempt: Int): Long {
        if (attempt <= 1) return BACKOFF_MS[0]
        val i = (attempt - 1).coerceAtMost(BACKOFF_MS.size - 1)
        return BACKOFF_MS[i]
    }

    /** Retry any non-blank URL except about:, data: and javascript:. */
    fun isRetryableUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Trim and lowercase first, so " JavaScript:..." is rejected as well.
        val u = url.trim().lowercase()
        if (u.startsWith("about:") || u.startsWith("data:") || u.startsWith("javascript:")) return false
        return true
    }

    /** Treat status 500 and above, 408 and 429 as retryable. */
    fun shouldRetryHttp(status: Int): Boolean = status >= 500 || status == 408 || status == 429
}
