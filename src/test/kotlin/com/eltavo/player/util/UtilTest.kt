/*
 * Pins how LogUrl.redact shortens URLs for logs and how CallbackOwnership.isOwn tells this view's
 * listener from any other.
 */
package com.eltavo.player.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilTest {
    @Test
    fun logUrlsLoseCredentialsQueryAndPayload() {
        // The credentials go, including the @ inside the password; the query becomes ?… and the
        // fragment is dropped.
        assertEquals("https://host/p?…", LogUrl.redact("https://user:p@ss@host/p?token=1#f"))
        assertEquals("https://host/a@b", LogUrl.redact(" https://host/a@b "))
        assertEquals("data:…", LogUrl.redact("DATA:image/png;base64,AAAA"))
        assertEquals("null", LogUrl.redact(null))
        val long = "https://h/" + "x".repeat(300) + "?q"
        assertEquals("https://h/" + "x".repeat(190) + "…?…", LogUrl.redact(long))
    }

    @Test
    fun onlyTheListenerThisViewInstalledIsItsOwn() {
        val mine = Any()
        assertTrue(CallbackOwnership.isOwn(mine, mine))
        assertFalse(CallbackOwnership.isOwn(Any(), mine))
        // Two nulls don't count as a match.
        assertFalse(CallbackOwnership.isOwn(null, null))
    }
}
