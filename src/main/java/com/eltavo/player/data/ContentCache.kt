package com.eltavo.player.data

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The downloaded-content cache: each content is the file `dir/<contentId>`, and the revision it
 * was downloaded at is kept as plain text in `dir/<contentId>.rev`.
 */
class ContentCache(private val dir: File) {

    /** The cached file of [contentId], or null when it is missing or empty. */
    fun getCachedFile(contentId: String): File? =
        File(dir, contentId).takeIf { it.isFile && it.length() > 0 }

    /** True when [contentId] is cached at revision [rev]; a missing revision record counts as 0. */
    fun isContentCached(contentId: String, rev: Long): Boolean {
        if (getCachedFile(contentId) == null) return false
        val record = File(dir, "$contentId$REV_SUFFIX")
        val stored = if (record.isFile) runCatching { record.readText().trim().toLong() }.getOrNull() else 0L
        return stored == rev
    }

    companion object {
        private const val REV_SUFFIX = ".rev"

        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        /** The one client shared by every download of the app's caches. */
        fun defaultClient(): OkHttpClient = client
    }
}
