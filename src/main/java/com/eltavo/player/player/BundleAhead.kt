/*
 * Stages one item's HTML bundle in a single atomic slot and serves it to a WebView at most once,
 * through request interception. prepare hands the build to one background thread and swaps a new
 * slot entry holding its future into the shared AtomicReference. stub produces the page that
 * fetches url(id), serve routes matching requests into answer, and answer waits for the future and
 * marks the slot served by compare-and-set. served then reports whether that id was delivered, and
 * clear empties the slot at any point.
 */
package com.eltavo.player.player

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Whole-bundle preload for the next item.
 *
 * The player serves the item's HTML itself over a virtual HTTPS host; the
 * preload WebView loads a tiny stub that fetches that URL and
 * document.write()s the HTML into its own renderer.
 *
 * Single slot: staging a newer item replaces the slot. A staged item is served
 * at most once. Bytes come from a future built on a background thread, so
 * staging never blocks the caller.
 */
object BundleAhead {
    /**
     * The .invalid top-level name is reserved and never resolves, so a request to this host gets
     * an answer only when serve intercepts it.
     */
    const val HOST = "screentinker-bundle-ahead.invalid"
    /**
     * The stub calls written(id) on the object under this name after writing the bundle; if no
     * such object exists, the try/catch in the stub swallows the error.
     */
    const val BRIDGE = "ScreenTinkerAhead"
    /**
     * Upper bound that answer waits on the build future; on timeout the request gets a 404 and the
     * slot stays unserved.
     */
    private const val WAIT_SECONDS = 10L

    /**
     * A single thread runs builds in submission order; prepare never cancels an earlier future, so
     * a replaced build still runs to the end.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "bundle-ahead").apply { isDaemon = true }
    }

    /**
     * Once served, bytes is null and served is true, so the same item can never be answered twice.
     */
    private class Doc(val id: String, val bytes: Future<ByteArray?>?, val served: Boolean = false)

    /**
     * compareAndSet compares by identity, so each Doc instance marks one staging, even for a
     * repeated id.
     */
    private val doc = AtomicReference<Doc?>(null)

    /** The virtual URL an item's bundle is served at. */
    fun url(id: String) = "https://$HOST/$id"

    /** Stage the bundle for [id]. [build] runs on the bundle-ahead thread;
     *  a null build is answered with a 404. Single slot: replaces whatever
     *  was staged. */
    fun prepare(id: String, build: () -> ByteArray?) {
        // submit returns at once; an exception thrown by build is kept in the future and only
        // surfaces when answer calls get.
        val f = worker.submit(Callable { build() })
        // Replaces the slot whether or not the previous entry was served.
        doc.set(Doc(id, f, served = false))
    }

    /** Drop any staged bundle. Safe to call unconditionally. */
    fun clear() = doc.set(null)

    /** True only for the item that was actually served. */
    fun served(id: String) = doc.get()?.let { it.id == id && it.served } ?: false

    /** True when [html] carries playable media or capture intent. */
    fun holdsMedia(html: String): Boolean =
        MEDIA.containsMatchIn(html)

    /** Tags and APIs that mean a page plays or captures media. */
    private val MEDIA = Regex(
        "<\\s*(video|audio|iframe|embed|object)\\b|new\\s+Audio\\s*\\(|" +
            "AudioContext|speechSynthesis|getUserMedia|MediaSource|" +
            "createElement\\s*\\(\\s*['\"](video|audio|iframe)['\"]",
        RegexOption.IGNORE_CASE,
    )

    /** The tiny document the spare loads. It fetches the virtual URL, writes
     *  the result in, and reports success through the bridge. On failure it
     *  writes nothing. */
    fun stub(id: String): String =
        "<!doctype html><meta charset=\"utf-8\"><script>" +
            "fetch(\"${url(id)}\").then(function(r){if(!r.ok)throw r.status;return r.text()})" +
            ".then(function(t){document.open();document.write(t);document.close();" +
            "try{window.$BRIDGE.written(\"$id\")}catch(e){}}).catch(function(){})" +
            "</script>"

    /** Only GETs to the exact virtual host are answered; everything else
     *  falls through untouched. */
    fun isRequest(method: String?, scheme: String?, host: String?): Boolean =
        method.equals("GET", ignoreCase = true) &&
            scheme == "https" && host == HOST

    /** One-shot answer: the bytes for [id] if that exact bundle is staged and
     *  unserved, else null. Blocks at most [WAIT_SECONDS] for the build. A
     *  failed or null build leaves the slot as it was. */
    fun answer(id: String?): ByteArray? {
        val d = doc.get() ?: return null
        // A repeat request for an id already served returns null here, which serve turns into a
        // 404.
        if (id == null || d.id != id || d.served) return null
        // Timeout, build exception, interruption and a null build all become null here, and the
        // slot is left alone so a later request can try again.
        val bytes = runCatching { d.bytes?.get(WAIT_SECONDS, TimeUnit.SECONDS) }.getOrNull()
            ?: return null
        // Succeeds only if the slot still holds d; if prepare, clear or a concurrent answer
        // changed it meanwhile, the bytes are dropped and null is returned.
        return if (doc.compareAndSet(d, Doc(d.id, null, true))) bytes else null
    }

    /**
     * Intercept hook for the spare WebView: answers requests to the virtual
     * host (200 with the bundle, or 404) and returns null for everything else.
     */
    fun serve(request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url ?: return null
        // Returning null lets the WebView load any other request normally.
        if (!isRequest(request.method, uri.scheme, uri.host)) return null
        // The wildcard origin lets the stub's fetch read the response from any origin; no-store
        // keeps the one-shot body out of the cache, so a repeat fetch reaches serve again.
        val headers = mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "no-store",
        )
        // For url("abc") the last path segment is "abc"; a miss answers an empty 404, so the
        // stub's r.ok check fails and it writes nothing.
        val body = answer(uri.lastPathSegment)
            ?: return WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found",
                headers, ByteArrayInputStream(ByteArray(0)),
            )
        return WebResourceResponse(
            "text/html", "UTF-8", 200, "OK", headers, ByteArrayInputStream(body),
        )
    }
}
