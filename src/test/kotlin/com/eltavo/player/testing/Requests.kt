package com.eltavo.player.testing

import android.net.Uri
import android.webkit.WebResourceRequest

/** The WebView's part: a request as it hands one to an interceptor. */
fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }
