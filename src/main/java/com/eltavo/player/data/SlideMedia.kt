package com.eltavo.player.data

import java.net.URI
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Associe les URLs média `/uploads/content/<filepath>` du serveur aux contenus
 * décrits dans `widget_media`, pour pouvoir les servir depuis le cache local.
 */
object SlideMedia {
    data class Entry(val contentId: String, val filepath: String, val rev: Long, val mimeType: String?)

    const val UPLOAD_PREFIX = "/uploads/content/"

    /** Index filepath → contenu. */
    @Volatile private var index: Map<String, Entry> = emptyMap()

    /** Médias par `widget_id`. */
    @Volatile private var byWidget: Map<String, WidgetMedia> = emptyMap()

    /**
     * Entrées préchargeables d'un ensemble d'items (ordre de 1ère apparition). Un
     * widget_media doit porter `content_id` et `filepath` ; ceux qui ont une
     * `remote_url` ou dont le filepath contient un séparateur sont ignorés.
     * Dédoublonnage par chemin : la première occurrence gagne.
     */
    fun entriesOf(items: Iterable<JSONObject>): List<Entry> {
        val out = LinkedHashMap<String, Entry>()
        for (item in items) {
            val widgetMedia = item.optJSONArray("widget_media") ?: continue
            for (i in 0 until widgetMedia.length()) {
                val wm = widgetMedia.optJSONObject(i) ?: continue
                val cid = wm.str("content_id") ?: continue
                val fp = wm.str("filepath") ?: continue
                if (wm.str("remote_url") != null) continue // URL distante, non cachée
                if (fp.contains('/') || fp.contains('\\')) continue // nom de fichier nu seulement
                if (out.containsKey(fp)) continue
                out[fp] = Entry(cid, fp, wm.optLong("content_rev", 0), wm.str("mime_type"))
            }
        }
        return out.values.toList()
    }

    fun entriesOf(items: JSONArray): List<Entry> {
        val list = ArrayList<JSONObject>()
        for (i in 0 until items.length()) {
            items.optJSONObject(i)?.let(list::add)
        }
        return entriesOf(list)
    }

    fun setIndex(entries: List<Entry>) {
        val m = LinkedHashMap<String, Entry>()
        // Later entries with the same filepath overwrite earlier ones; input from entriesOf is
        // already unique per path.
        for (e in entries) m[e.filepath] = e
        index = m
    }

    fun indexSize(): Int = index.size

    /**
     * `widget_media` groupés par `widget_id`, avec l'indication qu'un des médias
     * du widget n'est pas servable depuis le cache.
     */
    fun widgetMediaOf(items: Iterable<JSONObject>): Map<String, WidgetMedia> {
        val out = HashMap<String, WidgetMedia>()
        for (item in items) {
            val wid = item.str("widget_id") ?: continue
            // Later items with the same widget_id are ignored entirely, including their media.
            if (out.containsKey(wid)) continue // première occurrence gagne
            val wms = item.optJSONArray("widget_media")
            var uncache = false
            if (wms != null) for (i in 0 until wms.length()) {
                val wm = wms.optJSONObject(i) ?: continue
                // Média distant ou sans filepath : non servi depuis le cache.
                if (wm.str("remote_url") != null || wm.str("filepath") == null) uncache = true
            }
            // Entries for one widget still go through the same filters, so a media with a path
            // separator is dropped silently without marking the widget uncacheable.
            out[wid] = WidgetMedia(entriesOf(listOf(item)), uncache)
        }
        return out
    }

    /** Index + groupage par widget depuis le tableau d'items. */
    fun indexItems(items: JSONArray): List<Entry> {
        val list = ArrayList<JSONObject>()
        for (i in 0 until items.length()) items.optJSONObject(i)?.let(list::add)
        val e = entriesOf(list)
        // Both maps are rebuilt from the same list, but each is published separately, so a reader
        // may briefly see a new index with old widget groups.
        setIndex(e)
        byWidget = widgetMediaOf(list)
        return e
    }

    /** Médias d'un widget, et s'ils attestent eux-mêmes une cible hors cache. */
    data class WidgetMedia(val entries: List<Entry>, val uncacheable: Boolean)

    fun mediaOfWidget(widgetId: String): WidgetMedia? = byWidget[widgetId]

    /**
     * Entrée contenu correspondant à cette URL interceptée si le site (schéma,
     * hôte, port) et le chemin correspondent, sinon null.
     */
    fun match(serverUrl: String, requestUrl: String, method: String?): Entry? {
        // A null method is treated as GET; any other verb is never served from the cache.
        if (method != null && !method.equals("GET", ignoreCase = true)) return null
        val idx = index
        // Reading the volatile field once keeps the lookup on one snapshot even if indexItems
        // replaces it concurrently.
        if (idx.isEmpty()) return null
        val req = parse(requestUrl) ?: return null
        val server = parse(serverUrl) ?: return null
        // Confinement au site : même schéma, même hôte et même port effectif.
        if (!req.scheme.equals(server.scheme, true)) return null
        if (!req.host.equals(server.host, true)) return null
        // Ports are compared after defaulting, so an explicit :443 on https matches a server URL
        // with no port.
        if (port(req) != port(server)) return null
        val path = req.path ?: return null
        if (!path.startsWith(UPLOAD_PREFIX)) return null
        // The remainder is looked up verbatim, so percent-encoded or nested paths never match the
        // bare filenames stored in the index.
        val rest = path.substring(UPLOAD_PREFIX.length)
        // Clé = reste du chemin après le préfixe.
        return idx[rest]
    }

    data class Range(val start: Long, val end: Long) { val count: Long get() = end - start + 1 }

    /**
     * Interprète un en-tête `Range: bytes=…`. Retourne la plage ; null si l'en-tête
     * est absent, multiple (`bytes=a-b, c-d`) ou non traitable. [UNSATISFIABLE]
     * si la requête sort de la ressource.
     */
    fun parseRange(header: String?, length: Long): Range? {
        if (header.isNullOrBlank() || length <= 0) return null
        val h = header.trim()
        if (!h.startsWith("bytes=", ignoreCase = true)) return null
        val spec = h.substring(6).trim()
        if (spec.contains(',')) return null
        val dash = spec.indexOf('-')
        if (dash < 0) return null
        val startStr = spec.substring(0, dash).trim()
        val endStr = spec.substring(dash + 1).trim()
        return try {
            if (startStr.isEmpty()) {
                val suffix = endStr.toLong()
                // A suffix of zero bytes cannot be served; a suffix longer than the resource is
                // clamped to start at 0, so length 100 with "-150" gives 0..99.
                if (suffix <= 0) UNSATISFIABLE
                else Range(maxOf(0L, length - suffix), length - 1)
            } else {
                val s = startStr.toLong()
                // A leading sign parses as negative here and is treated as unusable, not as out of
                // range.
                if (s < 0) null
                else if (s >= length) UNSATISFIABLE
                else {
                    // An end past the resource is clamped to the last byte: length 100 with
                    // "bytes=10-500" gives 10..99.
                    val e = if (endStr.isEmpty()) length - 1 else minOf(endStr.toLong(), length - 1)
                    // A reversed range such as "bytes=50-10" is ignored rather than reported as
                    // unsatisfiable.
                    if (e < s) null else Range(s, e)
                }
            }
        } catch (e: NumberFormatException) {
            null
        }
    }

    /** Sentinelle : plage insatisfiable. */
    val UNSATISFIABLE = Range(-1, -2)

    fun mimeOf(entry: Entry): String =
        entry.mimeType?.takeIf { it.isNotBlank() } ?: when (entry.filepath.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "avif" -> "image/avif"
            "svg" -> "image/svg+xml"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            "webm" -> "video/webm"
            else -> "application/octet-stream"
        }

    private fun JSONObject.str(k: String): String? {
        // JSON null and the literal string "null" both count as absent, as does an empty string.
        if (isNull(k)) return null
        val v = optString(k, "")
        return if (v.isNotEmpty() && v != "null") v else null
    }

    private fun parse(u: String): URI? = try { URI(u) } catch (e: Exception) { null }

    /**
     * An unknown scheme without a port maps to -1, which still compares equal between two such
     * URIs.
     */
    private fun port(u: URI): Int = if (u.port >= 0) u.port else when (u.scheme?.lowercase()) {
        "https" -> 443; "http" -> 80; else -> -1
    }
}
