/*
 * Checks the slide page cache against a temporary directory. A widget id that the id pattern
 * refuses is neither fetched nor served. Prune clears every file except the kept pages and the
 * fonts folder itself. Font URLs and paths are accepted or refused by fixed rules, and the
 * code-page marker is looked for only near the start of a page. Each test writes its own files
 * straight into the directory before calling the cache.
 */
package com.eltavo.player.data

import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The page cache with its emptied literals as they stand: what it does with them. */
class SlidePageCacheTest {
    /**
     * JUnit 4 builds a new instance for each test, so each test gets a fresh directory; nothing
     * here deletes it afterwards.
     */
    private val dir: File = Files.createTempDirectory("pages").toFile()

    @Test
    fun emptiedIdPatternRefusesEveryRealWidgetWithoutFetching() {
        val server = MockWebServer()
        server.start()
        try {
            val cache = SlidePageCache(dir, ContentCache.defaultClient())
            val key = SlidePageCache.Key("w1", 3, false)
            assertFalse(SlidePageCache.safeId("w1"))
            // The server URL ends in a slash, which is trimmed so fetch gets the bare origin;
            // requestCount then shows that no request was sent at all.
            assertFalse(cache.fetch(server.url("/").toString().trimEnd('/'), "dev", key))
            assertEquals(0, server.requestCount)
            // Putting the page on disk by hand shows the id is refused again when serving, not
            // only when fetching.
            File(dir, key.fileName).writeText("<html></html>")
            assertNull("an id the pattern refuses is never served", cache.pageFile(key))
            assertNull(cache.cspFor(key))
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun pruneKeepsOnlyThePagesAskedFor() {
        val kept = SlidePageCache.Key("w1", 2, true)
        File(dir, kept.fileName).writeText("<style>@font-face{src:url('/fonts/a.woff2')}</style>")
        File(dir, SlidePageCache.Key("w1", 1, true).fileName).writeText("old")
        File(dir, "w2_1_0.html.tmp").writeText("partial")
        File(dir, "fonts").mkdirs()
        File(dir, "fonts/0123.meta").writeText("font/woff2\n")
        SlidePageCache(dir).prune(setOf(kept))
        // File.list gives no order, so both sides are compared sorted; the older page and the
        // partial .tmp file are both gone.
        assertEquals(listOf("fonts", kept.fileName), dir.list()!!.sorted())
        // The fonts folder itself stays, but its meta file is removed even though the kept page
        // refers to a font under /fonts.
        assertEquals(0, File(dir, "fonts").list()!!.size)
    }

    @Test
    fun fontRules() {
        assertEquals("/fonts/a.woff2",
            SlidePageCache.fontPathOf("https://h.example", "https://h.example/fonts/a.woff2?x=1", null))
        // A path climbing out of /fonts, an http URL for an https origin and a method other than
        // GET or null are each refused; the query is dropped from an accepted path.
        assertNull(SlidePageCache.fontPathOf("https://h.example", "https://h.example/fonts/../x", "GET"))
        assertNull(SlidePageCache.fontPathOf("https://h.example", "http://h.example/fonts/a.woff2", "GET"))
        assertNull(SlidePageCache.fontPathOf("https://h.example", "https://h.example/fonts/a.woff2", "POST"))
        val html = """url("/fonts/a.woff2") url(/fonts/b.ttf) url('/fonts/a.woff2') url(/fonts/../c.otf) url(/img/x.png)"""
        // Quoted and bare url() forms both count, the repeated a.woff2 is listed once in
        // first-seen order, and the climbing path and the non-font path are dropped.
        assertEquals(listOf("/fonts/a.woff2", "/fonts/b.ttf"), SlidePageCache.fontPaths(html))
        // The extension is matched without regard to case.
        assertEquals("font/woff2", SlidePageCache.mimeForFont("/fonts/A.WOFF2"))
    }

    @Test
    fun codePageMarkerIsLookedForInThePagesHead() {
        val code = File(dir, "code.html").apply {
            writeText("<html><script id=\"st-values\" type=\"application/json\">{}</script>")
        }
        val late = File(dir, "late.html").apply {
            writeText(" ".repeat(9000) + "<script id=\"st-values\" type=\"application/json\">")
        }
        assertTrue(SlidePageCache(dir).isCodePage(code))
        // Here the marker sits after 9 000 spaces, beyond the stretch of the page that is read.
        assertFalse(SlidePageCache(dir).isCodePage(late))
        assertTrue("unreadable counts as code", SlidePageCache(dir).isCodePage(File(dir, "missing")))
    }
}
