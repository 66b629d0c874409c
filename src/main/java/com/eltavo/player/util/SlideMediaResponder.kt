/*
 * Intercepts WebView resource requests and answers them from local caches, returning null so the
 * WebView goes to the network whenever nothing matches or the cached copy is absent. A request is
 * checked against the slide-page cache first, which serves page HTML with its stored CSP or a font
 * binary, and only then against slide media in the content cache. Media goes through serve, which
 * honours a single Range header with 200, 206 or 416 responses. The announced set is shared across
 * calls so each cache hit is logged at info level only once.
 */
package com.eltavo.player.util

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.eltavo.player.data.ContentCache
import com.eltavo.player.data.SlideMedia
import com.eltavo.player.data.SlidePageCache
import com.google.common.io.ByteStreams
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves slide media to the slide WebView from the cache, honouring Range.
 * Requests that are not cached fall through to the network.
 *
 * [serverUrl] is a function so the current server is read on every request.
 * [pages] is the slide-page cache — when set, the page HTML (with its CSP) and
 * font binaries are served from it too.
 */
class SlideMediaResponder(
    private val cache: ContentCache,
    private val serverUrl: () -> String?,
    private val pages: SlidePageCache? = null
) {
    /**
     * Keys are prefixed "page:" or "font:", or are a bare content id. add returns true only the
     * first time, which gates the one-time logs. A concurrent set lets respond run on more than
     * one thread.
     */
    private val announced = ConcurrentHashMap.newKeySet<String>()

    /** Returns a cached response, or null to let WebView hit the network normally. */
    fun respond(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url?.toString() ?: return null
        val server = serverUrl() ?: return null

        // Slide page HTML and font binaries, from the page cache.
        pages?.let { cache ->
            val key = SlidePageCache.renderKeyOf(server, url, request.method)
            if (key != null) {
                // Returning here means a recognised page URL never falls through to font or media
                // matching, even when the page is not cached.
                val file = cache.pageFile(key) ?: return null // not cached (yet) → network
                if (announced.add("page:${key.widgetId}")) {
                    DebugLog.i(TAG, "slide ${key.widgetId} rev ${key.rev}: page from cache")
                }
                val headers = cache.cspFor(key)?.let {
                    mapOf("Cache-Control" to "no-store", "Content-Security-Policy" to it)
                } ?: mapOf("Cache-Control" to "no-store")
                // If opening the file fails, for example because it vanished after the lookup,
                // null hands the request to the network.
                return try {
                    WebResourceResponse("text/html", "utf-8", 200, "OK", headers, FileInputStream(file))
                } catch (e: Exception) {
                    null
                }
            }

            val fontPath = SlidePageCache.fontPathOf(server, url, request.method)
            if (fontPath != null) {
                val file = cache.fontFile(fontPath) ?: return null // not cached → network
                if (announced.add("font:$fontPath")) DebugLog.i(TAG, "font $fontPath from cache")
                return try {
                    WebResourceResponse(
                        cache.fontMime(fontPath), null, 200, "OK",
                        mapOf("Cache-Control" to "no-store", "Access-Control-Allow-Origin" to "*"),
                        FileInputStream(file)
                    )
                } catch (e: Exception) {
                    null
                }
            }
        }

        val m = SlideMedia.match(server, url, request.method) ?: return null
        // The content must be cached at this exact rev. Any other revision goes to the network
        // rather than serving a stale file.
        if (!cache.isContentCached(m.contentId, m.rev)) return null
        val file = cache.getCachedFile(m.contentId) ?: return null
        val response = serve(file, SlideMedia.mimeOf(m), rangeHeader(request.requestHeaders)) ?: return null
        if (announced.add(m.contentId)) {
            DebugLog.i(TAG, "playing ${m.contentId} from cache (${file.length() / 1024} KB)")
        }
        DebugLog.v(TAG, "local ${m.contentId} ${response.statusCode} ${rangeHeader(request.requestHeaders) ?: "-"}")
        return response
    }

    /**
     * Header names are matched case-insensitively. Null comes back when the map is null or has no
     * Range entry.
     */
    private fun rangeHeader(h: Map<String, String>?): String? =
        h?.entries?.firstOrNull { it.key.equals("Range", ignoreCase = true) }?.value

    companion object {
        private const val TAG = "SlideMedia"

        fun serve(file: File, mime: String, range: String?): WebResourceResponse? {
            val total = file.length()
            // File.length is 0 for a missing or empty file, so both cases fall back to the
            // network.
            if (total <= 0) return null
            val headers = linkedMapOf(
                "Accept-Ranges" to "bytes",
                "Cache-Control" to "no-store",
                "Access-Control-Allow-Origin" to "*"
            )
            // parseRange yields UNSATISFIABLE, null for the whole file, or a range with start, end
            // and count.
            return when (val r = SlideMedia.parseRange(range, total)) {
                SlideMedia.UNSATISFIABLE -> {
                    headers["Content-Range"] = "bytes */$total"
                    WebResourceResponse(mime, null, 416, "Range Not Satisfiable", headers, ByteArrayInputStream(ByteArray(0)))
                }
                null -> try {
                    headers["Content-Length"] = total.toString()
                    WebResourceResponse(mime, null, 200, "OK", headers, FileInputStream(file))
                } catch (e: Throwable) { DebugLog.w(TAG, "serve ${file.name} failed: ${e.message}"); null }
                else -> try {
                    headers["Content-Length"] = r.count.toString()
                    // If parseRange gives start 100, end 199 and count 100 for a 1000-byte file,
                    // this reads "bytes 100-199/1000".
                    headers["Content-Range"] = "bytes ${r.start}-${r.end}/$total"
                    // Positioning the channel skips to start. ByteStreams.limit stops reading
                    // after count bytes, so the body matches Content-Length.
                    val body = FileInputStream(file).apply { channel.position(r.start) }
                    WebResourceResponse(mime, null, 206, "Partial Content", headers, ByteStreams.limit(body, r.count))
                } catch (e: Throwable) { DebugLog.w(TAG, "serve ${file.name} failed: ${e.message}"); null }
            }
        }
    }
}
