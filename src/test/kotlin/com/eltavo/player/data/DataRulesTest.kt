/*
 * Plain JVM tests of the data layer's pure rules. They cover site-cache config parsing and expiry,
 * config-file URL and name normalization, storage reservations against a free-space floor, the
 * choice between secure and plain stores, and video-poster file names and sizes.
 */
package com.eltavo.player.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    /**
     * 64 lowercase hex characters, the shape of a SHA-256 digest.
     */
    private val sha = "a".repeat(64)

    @Test
    fun siteCacheContextParsesAndExpires() {
        val json = JSONObject().put("url", "https://cdn.example:8443").put("token", "t").put("expires_at", 100)
            .put("files", JSONObject()
                .put("c1", JSONObject().put("sha256", sha).put("size", 10))
                .put("c2", JSONObject().put("sha256", sha.uppercase()).put("size", 10))
                .put("c3", JSONObject().put("sha256", sha)))
        val config = SiteCacheConfig.parse(json)!!
        // c2 is dropped for its upper-case digest and c3 for lacking a size.
        assertEquals(setOf("c1"), config.files.keys)
        // Expiry is inclusive: the entry is returned at second 100 but not at 101.
        assertEquals(SiteCacheConfig.Entry(sha, 10), config.entryFor("c1", nowSec = 100))
        assertNull(config.entryFor("c1", nowSec = 101))
        assertEquals("no expiry", SiteCacheConfig.Entry(sha, 10), config.copy(expiresAtSec = 0).entryFor("c1", 1L shl 40))
        // A port is allowed in the url, but a path is not.
        assertNull(SiteCacheConfig.parse(JSONObject(json.toString()).put("url", "https://cdn.example/path")))
        assertNull(SiteCacheConfig.parse(JSONObject(json.toString()).put("token", "")))
        assertNull(SiteCacheConfig.parse(JSONObject(json.toString()).apply { remove("files") }))
    }

    @Test
    fun provisioningFileRules() {
        // Both values are trimmed, and trailing slashes are removed from the URL.
        assertEquals(StConfig.Values("https://h.example", "Hall"),
            StConfig.parse("""{"server_url":" https://h.example// ","device_name":" Hall "}"""))
        assertNull(StConfig.parse("""{"server_url":"https://h.example","device_name":""}""")!!.deviceName)
        assertNull(StConfig.parse("not json"))
        assertNull(StConfig.normalizeUrl("://h.example"))
        assertNull(StConfig.normalizeUrl("ftp://h.example"))
        assertNull(StConfig.normalizeUrl("https://"))
        // The scheme is accepted whatever its case, and the URL keeps its own case.
        assertEquals("HTTP://h", StConfig.normalizeUrl("HTTP://h"))
        // A blank URL, a blank device id and no pairing allow the values; a pairing or a stored
        // URL forbids them.
        assertTrue(StConfig.mayApply("", " ", false))
        assertFalse(StConfig.mayApply("", "", true))
        assertFalse(StConfig.mayApply("https://h", "", false))
    }

    @Test
    fun storageReservationsKeepTheFloorFree() {
        val mib = StorageBudget.MIB
        var available = 2048 * mib
        val budget = StorageBudget({ StorageSnapshot(available, 4096 * mib) })
        // A 4 GiB volume keeps 512 MiB free, so 1536 MiB can be reserved.
        assertTrue(budget.tryReserve("a", 1000 * mib))
        // 1000 MiB are already held, so 600 more would reach 1600 MiB, above the 1536 MiB limit.
        assertFalse(budget.tryReserve("b", 600 * mib))
        assertTrue("re-reserving replaces the key's own amount", budget.tryReserve("a", 1500 * mib))
        assertFalse(budget.tryReserve("a", 1600 * mib))
        // Key a still holds 1500 MiB, so another 100 would reach 1600.
        assertFalse("a failed re-reserve keeps the old one", budget.tryReserve("b", 100 * mib))
        budget.release("a")
        // With a released, a reservation of exactly the 1536 MiB limit fits.
        assertTrue(budget.tryReserve("b", 1536 * mib))
        budget.clear()
        assertTrue(budget.tryReserve("c", 0))
        available = 0
        // The snapshot lambda reads the current variable, so with nothing available even one byte
        // is refused.
        assertFalse(budget.tryReserve("c", 1))
    }

    @Test
    fun secureStoreIsPreferredUnlessItFailedOrHoldsLess() {
        val full = StoreChoice.Snapshot("https://h", "d", "t", true)
        val empty = StoreChoice.Snapshot("", "", "", false)
        assertTrue(StoreChoice.preferSecure(full, full, secureEverFailed = false))
        assertFalse(StoreChoice.preferSecure(full, full, secureEverFailed = true))
        // Secure is not preferred when it holds less than the other store, but an empty secure
        // store still wins when there is no other snapshot.
        assertFalse(StoreChoice.preferSecure(empty, full, false))
        assertTrue(StoreChoice.preferSecure(empty, null, false))
        assertFalse(StoreChoice.preferSecure(null, null, false))
    }

    @Test
    fun videoPosterNamesAndSize() {
        assertEquals("c1.video-poster-3.src", VideoPoster.sourceName("c1", 3))
        val scaled = VideoPoster.scaledName("c1", 3, 1920, 1080)
        assertTrue(VideoPoster.isScaledOf(scaled, "c1", 3))
        assertFalse(VideoPoster.isScaledOf(scaled, "c1", 4))
        assertTrue(VideoPoster.isLeftover("c1.video-poster-3.src"))
        assertFalse(VideoPoster.isLeftover(scaled))
        // The key puts the larger side first, whatever orientation is given.
        assertEquals(1920 to 1080, VideoPoster.screenKey(1080, 1920))
        // The scale is the larger of the two fits, 0.6 here, so the poster covers the screen:
        // 2000x1000 becomes 1200x600.
        assertEquals(1200 to 600, VideoPoster.targetSize(2000, 1000, 800, 600))
        assertEquals(600 to 1200, VideoPoster.targetSize(1000, 2000, 600, 800))
        assertEquals("never upscaled", 1000 to 500, VideoPoster.targetSize(1000, 500, 800, 600))
        assertNull(VideoPoster.targetSize(0, 500, 800, 600))
    }
}
