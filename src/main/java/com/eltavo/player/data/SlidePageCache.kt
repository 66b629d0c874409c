package com.eltavo.player.data

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Disk cache for widget render pages, the CSP each page was delivered with,
 * and the global `/fonts/…` files their CSS references.
 *
 * Everything here is blocking I/O and must run off the main thread.
 */
class SlidePageCache(
    private val dir: File,
    private val client: OkHttpClient = ContentCache.defaultClient()
) {

    /**
     * One cached page. The revision is part of the file name, so pages of
     * older revisions are left for [prune] to delete.
     */
    data class Key(val widgetId: String, val rev: Long, val transparent: Boolean) {
        val fileName: String
            get() = "${widgetId}_${rev}_${if (transparent) 1 else 0}$PAGE_SUFFIX"
    }

    private val fontDir = File(dir, "fonts")

    /** The stored page behind [key], or null when not cached or the id is unsafe. */
    fun pageFile(key: Key): File? = File(dir, key.fileName)
        .takeIf { safeId(key.widgetId) && it.isFile && it.length() > 0 }

    /**
     * The CSP to replay with [key]'s page: the stored one if present
     * (null when it is empty, [SANDBOX_CSP] when it can't be read),
     * otherwise [SANDBOX_CSP] for code pages and null for the rest.
     */
    fun cspFor(key: Key): String? {
        val page = pageFile(key) ?: return null
        val csp = File(dir, key.fileName + CSP_SUFFIX)
        return if (csp.isFile) runCatching { cleanCsp(csp.readText()).takeIf { it.isNotEmpty() } }
            .getOrDefault(SANDBOX_CSP)
        else SANDBOX_CSP.takeIf { isCodePage(page) }
    }

    /**
     * True when the first [CODE_MARKER_SCAN] bytes of [page] contain
     * [CODE_MARKER].
     */
    fun isCodePage(page: File): Boolean = runCatching {
        val buf = ByteArray(CODE_MARKER_SCAN)
        var off = 0
        page.inputStream().use { input ->
            while (off < buf.size) {
                val n = input.read(buf, off, buf.size - off)
                if (n < 0) break
                off += n
            }
        }
        String(buf, 0, off, Charsets.UTF_8).contains(CODE_MARKER)
    }.getOrDefault(true)  // unreadable ⇒ treat as a code page

    /** The cached font file for [path] (site-absolute `/fonts/…`), or null. */
    fun fontFile(path: String): File? = File(fontDir, fontName(path))
        .takeIf { it.isFile && it.length() > 0 }

    /** Content-Type recorded for a cached font, else one guessed from the extension. */
    fun fontMime(path: String): String =
        meta(path)?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() }
            ?: mimeForFont(path)

    /**
     * True when [key]'s page, every font its CSS references and every
     * entry of [media] (as judged by [mediaCached]) are cached.
     */
    fun isReady(
        key: Key,
        media: List<SlideMedia.Entry>,
        mediaCached: (SlideMedia.Entry) -> Boolean
    ): Boolean {
        val html = try {
            pageFile(key)?.readText() ?: return false
        } catch (_: Exception) {
            return false
        }
        for (path in fontPaths(html)) {
            fontFile(path) ?: return false
        }
        for (entry in media) {
            if (!mediaCached(entry)) return false
        }
        return true
    }

    /**
     * Fetch the page for [key] and every font it references, storing the
     * page, its CSP and the fonts. For a page already cached only missing
     * fonts are fetched. Returns false for an unsafe widget id or when the
     * page could not be fetched and stored.
     */
    fun fetch(serverUrl: String, deviceId: String, key: Key): Boolean {
        if (!safeId(key.widgetId)) return false
        val cached = pageFile(key)
        if (cached != null) {
            // Page already cached: only fetch the fonts that are missing.
            for (path in fontPaths(runCatching { cached.readText() }.getOrDefault(""))) {
                if (fontFile(path) == null) fetchFont(serverUrl, path)
            }
            return true
        }

        val url = renderUrl(serverUrl, deviceId, key)
        val response = try {
            client.newCall(Request.Builder().url(url).get().build()).execute()
        } catch (_: Exception) {
            return false
        }
        val (csp, html) = try {
            response.use { r ->
                if (r.code() != 200) return false
                val ctype = r.header("Content-Type") ?: ""
                if (!ctype.startsWith("text/html", ignoreCase = true)) return false
                val csp = cleanCsp(r.headers("Content-Security-Policy").joinToString(", "))
                val html = r.body()?.string()?.takeIf { it.isNotEmpty() } ?: return false
                csp to html
            }
        } catch (_: Exception) {
            return false
        }
        dir.mkdirs()
        // CSP record first, then the page.
        if (!writeAtomically(File(dir, key.fileName + CSP_SUFFIX), csp.toByteArray())) return false
        if (!writeAtomically(File(dir, key.fileName), html.toByteArray())) return false
        for (path in fontPaths(html)) fetchFont(serverUrl, path)
        return true
    }

    /**
     * Cache one font, revalidating a previously cached copy with its stored
     * ETag. On a network failure or a non-200 answer an existing copy on
     * disk counts as success.
     */
    internal fun fetchFont(serverUrl: String, path: String): Boolean {
        val existing = fontFile(path)
        val etag = meta(path)?.lineSequence()?.drop(1)?.firstOrNull()?.takeIf { it.isNotBlank() }
        val builder = Request.Builder().url(serverUrl.trimEnd(*charArrayOf()) + path).get()
        if (existing != null && etag != null) builder.header("If-None-Match", etag)
        val fresh = try {
            client.newCall(builder.build()).execute()
        } catch (_: Exception) {
            return existing != null  // offline: keep the cached copy
        }
        try {
            fresh.use { r ->
                if (r.code() == 304 && existing != null) return true
                if (r.code() != 200) return existing != null  // stale beats missing
                val body = r.body()?.bytes() ?: return false
                if (body.isEmpty()) return false
                fontDir.mkdirs()
                if (!writeAtomically(File(fontDir, fontName(path)), body)) return false
                // Content-Type and ETag are recorded once the bytes are written.
                val record = (r.header("Content-Type") ?: "") + "\n" + (r.header("ETag") ?: "")
                writeAtomically(File(fontDir, fontName(path) + META_SUFFIX), record.toByteArray())
                return true
            }
        } catch (_: Exception) {
            return existing != null
        }
    }

    /**
     * Delete stored pages not in [keep] (by file name), their leftover CSP
     * records and temp files, and every font no kept page references.
     */
    fun prune(keep: Set<Key>) {
        val keepNames = keep.mapTo(HashSet()) { it.fileName }
        val referenced = HashSet<String>()
        dir.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            when {
                file.name in keepNames ->
                    runCatching { fontPaths(file.readText()) }.getOrNull()
                        ?.forEach { referenced.add(fontName(it)) }
                // Leftovers: pages of other revisions, their CSP records
                // and ".tmp" files of interrupted writes.
                file.name.endsWith(PAGE_SUFFIX) -> file.delete()
                file.name.endsWith(CSP_SUFFIX) && file.name.removeSuffix(CSP_SUFFIX) !in keepNames ->
                    file.delete()
                file.name.endsWith(TMP_SUFFIX) && file.name.removeSuffix(TMP_SUFFIX)
                    .removeSuffix(CSP_SUFFIX) !in keepNames -> file.delete()
            }
        }
        fontDir.listFiles()?.forEach { file ->
            if (file.name.removeSuffix(META_SUFFIX).removeSuffix(".tmp") !in referenced) {
                file.delete()
            }
        }
    }

    /** The raw record of a cached font: Content-Type line, then ETag line. */
    private fun meta(path: String): String? = File(fontDir, fontName(path) + META_SUFFIX)
        .takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }

    /** Write via a temp file + rename so a half-written asset is never served. */
    private fun writeAtomically(target: File, bytes: ByteArray): Boolean = try {
        val tmp = File(target.parentFile, target.name + TMP_SUFFIX)
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(target)) {
            target.delete()
            tmp.renameTo(target)
        } else true
    } catch (_: Exception) {
        false
    }

    companion object {
        const val SANDBOX_CSP = "sandbox allow-scripts"

        private const val PAGE_SUFFIX = ".html"
        private const val CSP_SUFFIX = ""
        private const val META_SUFFIX = ".meta"
        private const val TMP_SUFFIX = ".tmp"

        private val ID_RE = Regex("")

        fun safeId(id: String): Boolean = ID_RE.matches(id)

        private const val MAX_CSP = 8192

        /** Flattens a CSP header value to one line, bounded to [MAX_CSP] chars. */
        internal fun cleanCsp(v: String): String = v.replace('\r', ' ').replace('\n', ' ')
            .trim().take(MAX_CSP)

        fun renderUrl(
            serverUrl: String, deviceId: String, key: Key
        ): String {
            val base = serverUrl.trimEnd(*charArrayOf())
            val dev = if (deviceId.isNotEmpty()) {
                "?device=" + URLEncoder.encode(deviceId, "UTF-8").replace("+", "%20")
            } else ""
            val transparent = if (key.transparent) "&transparent=1" else ""
            return "$base/api/widgets/${key.widgetId}/render$dev" + "" + key.rev + transparent
        }

        /**
         * The cache key a GET render request maps to, or null when the
         * request is not a cacheable render — other origin, non-GET, path
         * doesn't match `/api/widgets/<id>/render`, revision missing or
         * unparseable.
         */
        fun renderKeyOf(serverUrl: String, requestUrl: String, method: String?): Key? {
            if (method != null && !method.equals("GET", ignoreCase = true)) return null
            val req = sameOrigin(serverUrl, requestUrl) ?: return null
            val path = req.rawPath ?: return null
            val m = RENDER_PATH_RE.matchEntire(path) ?: return null
            val id = m.groupValues[1]
            val q = query(req.rawQuery)
            val rev = q[""]?.toLongOrNull() ?: return null
            return Key(id, rev, q["transparent"] == "1")
        }

        /** The site-absolute path of a same-origin GET `/fonts/…` request. */
        fun fontPathOf(serverUrl: String, requestUrl: String, method: String?): String? {
            if (method != null && !method.equals("GET", ignoreCase = true)) return null
            val req = sameOrigin(serverUrl, requestUrl) ?: return null
            val path = req.rawPath ?: return null
            return path.takeIf { it.startsWith("/fonts/") && !it.contains("..") }
        }

        /** Flat file name for a font path, derived from its SHA-256 and cut to 40 chars. */
        internal fun fontName(path: String): String = MessageDigest.getInstance("SHA-256")
            .digest(path.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }
            .take(40)

        private val FONT_URL_RE =
            Regex("""url\(\s*(['"]?)(/fonts/[^'")\s]+)\1\s*\)""")
        private val RENDER_PATH_RE =
            Regex("""^/api/widgets/([A-Za-z0-9_-]{1,64})/render$""")

        /** Distinct same-origin-relative font paths a page's CSS references. */
        fun fontPaths(html: String): List<String> = FONT_URL_RE.findAll(html)
            .map { it.groupValues[2] }
            .filter { !it.contains("..") }
            .distinct()
            .toList()

        /** Marker looked for in a page's first bytes (see [isCodePage]). */
        private const val CODE_MARKER = """<script id="st-values" type="application/json">"""
        private const val CODE_MARKER_SCAN = 8 * 1024

        internal fun mimeForFont(path: String): String =
            when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                "woff2" -> "font/woff2"
                "woff" -> "font/woff"
                "ttf" -> ""
                "otf" -> ""
                else -> "application/octet-stream"
            }

        /** The URI itself when it shares scheme+host+port with [serverUrl]. */
        private fun sameOrigin(serverUrl: String, requestUrl: String): URI? {
            val req = runCatching { URI(requestUrl) }.getOrNull() ?: return null
            val base = runCatching { URI(serverUrl) }.getOrNull() ?: return null
            if (!req.scheme.equals(base.scheme, true)) return null
            if (!req.host.equals(base.host, true)) return null
            if (port(req) != port(base)) return null
            return req
        }

        private fun port(u: URI): Int = when {
            u.port >= 0 -> u.port
            u.scheme?.lowercase(Locale.ROOT) == "https" -> 443
            u.scheme?.lowercase(Locale.ROOT) == "http" -> 80
            else -> -1
        }

        private fun query(raw: String?): Map<String, String> {
            if (raw.isNullOrEmpty()) return emptyMap()
            val map = HashMap<String, String>()
            for (pair in raw.split(*charArrayOf())) {
                val eq = pair.indexOf('=')
                if (eq <= 0) continue
                map.putIfAbsent(pair.substring(0, eq), pair.substring(eq + 1))
            }
            return map
        }
    }
}
