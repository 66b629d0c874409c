/*
 * Tests how SlideMedia indexes widget media and how SlideMediaResponder answers requests for the
 * server's content URLs from ContentCache. The cases are whole files, byte ranges, revision checks
 * and requests left to the network. The range and mime rules are also tested on their own.
 */
package com.eltavo.player.data

import com.eltavo.player.testing.request
import com.eltavo.player.util.SlideMediaResponder
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlideMediaTest {
    private val dir: File = Files.createTempDirectory("content").toFile()
    /**
     * A counting byte pattern, so a slice taken at the wrong offset shows up as different bytes.
     */
    private val bytes = ByteArray(1000) { it.toByte() }
    private val server = "https://display.example"
    private val url = "$server/uploads/content/clip.mp4"

    /**
     * c1 is a top-level file with a revision, c2 sits in a subfolder, and c3 has a remote_url.
     */
    private fun items(rev: Long) = JSONArray().put(JSONObject()
        .put("widget_id", "w1")
        .put("widget_media", JSONArray()
            .put(JSONObject().put("content_id", "c1").put("filepath", "clip.mp4").put("content_rev", rev))
            .put(JSONObject().put("content_id", "c2").put("filepath", "sub/x.png"))
            .put(JSONObject().put("content_id", "c3").put("filepath", "far.png").put("remote_url", "https://cdn/x"))))

    /**
     * Caches c1 at revision 7 and indexes it at 7 so the two agree; the lambda supplies the server
     * URL, or null when none is set.
     */
    private fun responder(serverUrl: String? = server): SlideMediaResponder {
        File(dir, "c1").writeBytes(bytes)
        File(dir, "c1.rev").writeText("7\n")
        SlideMedia.indexItems(items(7))
        return SlideMediaResponder(ContentCache(dir), { serverUrl })
    }

    @Test
    fun servesCachedMediaWholeAndByRange() {
        val r = responder()
        val whole = r.respond(request(url))!!
        assertEquals(200, whole.statusCode)
        assertEquals("video/mp4", whole.mimeType)
        assertEquals(bytes.toList(), whole.data.readBytes().toList())

        // A lower-case header name is accepted, and bytes 500 to 599 are 100 bytes returned with a
        // 206.
        val part = r.respond(request(url, headers = mapOf("range" to "bytes=500-599")))!!
        assertEquals(206, part.statusCode)
        assertEquals("bytes 500-599/1000", part.responseHeaders["Content-Range"])
        assertEquals(bytes.copyOfRange(500, 600).toList(), part.data.readBytes().toList())

        // Offset 1000 is past the last byte, 999, so the answer is 416 with the total size.
        val beyond = r.respond(request(url, headers = mapOf("Range" to "bytes=1000-")))!!
        assertEquals(416, beyond.statusCode)
        assertEquals("bytes */1000", beyond.responseHeaders["Content-Range"])
    }

    @Test
    fun whatIsNotCachedGoesToTheNetwork() {
        assertNull(responder(null).respond(request(url)))
        val r = responder()
        assertNull(r.respond(request(url, method = "POST")))
        assertNull(r.respond(request("https://other.example/uploads/content/clip.mp4")))
        assertNull(r.respond(request("$server/uploads/content/sub/x.png")))
        // The index now asks for revision 8, while the cache record says 7.
        SlideMedia.indexItems(items(8))
        assertNull("a stale revision is not served", r.respond(request(url)))
        File(dir, "c1.rev").delete()
        // With the record deleted, the cache reads revision 0, which matches an index at 0.
        SlideMedia.indexItems(items(0))
        assertEquals("no revision record reads as 0", 200, r.respond(request(url))!!.statusCode)
    }

    @Test
    fun indexSkipsRemoteAndNestedMediaAndMarksTheWidget() {
        val entries = SlideMedia.indexItems(items(1))
        assertEquals(listOf("clip.mp4"), entries.map { it.filepath })
        // The widget is marked uncacheable because some of its media were left out of the index.
        assertEquals(true, SlideMedia.mediaOfWidget("w1")!!.uncacheable)
        // Host case and the default port 443 are ignored when matching.
        assertEquals(SlideMedia.Entry("c1", "clip.mp4", 1, null),
            SlideMedia.match("https://DISPLAY.example:443", url, null))
    }

    @Test
    fun rangeRules() {
        // A suffix longer than the file clamps to the whole file, 0 to 99.
        assertEquals(SlideMedia.Range(0, 99), SlideMedia.parseRange("bytes=-150", 100))
        assertEquals(SlideMedia.Range(10, 99), SlideMedia.parseRange("bytes=10-500", 100))
        // A zero-length suffix is unsatisfiable, while a malformed header gives null.
        assertEquals(SlideMedia.UNSATISFIABLE, SlideMedia.parseRange("bytes=-0", 100))
        assertNull(SlideMedia.parseRange("bytes=50-10", 100))
        assertNull(SlideMedia.parseRange("bytes=0-1, 5-6", 100))
        assertNull(SlideMedia.parseRange("items=0-1", 100))
        // count includes both ends: 499 minus 0 plus 1.
        assertEquals(500, SlideMedia.Range(0, 499).count)
    }

    @Test
    fun mimeFromTypeElseExtension() {
        assertEquals("image/webp", SlideMedia.mimeOf(SlideMedia.Entry("c", "a.WEBP", 0, null)))
        assertEquals("text/x", SlideMedia.mimeOf(SlideMedia.Entry("c", "a.png", 0, "text/x")))
        assertEquals("application/octet-stream", SlideMedia.mimeOf(SlideMedia.Entry("c", "a", 0, " ")))
    }
}
