package com.eltavo.player.data

import android.content.Context
import android.util.Log
import java.io.File
import java.security.SecureRandom

/**
 * The `hardwareUuid` this panel reports to the server.
 *
 * The resolved ID is persisted, so later launches keep the same one.
 *
 * Resolution order:
 *   1. SharedPreferences — already adopted/generated on a previous launch
 *   2. /sdcard/devowner_uuid.txt — the fleet ID, if the file exists and is readable
 *   3. otherwise generate a fresh 8-hex ID for this panel
 */
object DeviceUuid {
    private const val PREFS = "remote_display"
    private const val KEY = "hardware_uuid"
    private const val EXTERNAL_FILE = "/sdcard/devowner_uuid.txt"
    private const val TAG = "DeviceUuid"

    @Volatile private var cached: String? = null
    private val SHAPE = Regex("^[A-Za-z0-9_-]{4,64}\$")

    /** Returns the stable hardware UUID, resolving + persisting it on first call. */
    fun get(context: Context): String {
        // Fast path without the lock; the volatile read makes a value published by another thread
        // visible here.
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so two racing first calls cannot resolve two different
            // IDs.
            cached?.let { return it }

            // 1. Previously resolved and persisted.
            var resolved = runCatching {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, null)
            }.getOrNull()?.takeIf { isValid(it) }

            // 2. The fleet uuid file; if it can't be read, we fall through.
            if (resolved == null) {
                // A file whose trimmed text is empty, over 64 chars or outside the allowed shape
                // is ignored, and resolution falls through to generating an ID.
                readExternal()?.takeIf { isValid(it) }?.let {
                    resolved = it
                    Log.i(TAG, "adopted the fleet uuid from $EXTERNAL_FILE")
                }
            }

            // 3. No fleet ID anywhere — one this panel generates for itself.
            if (resolved == null) {
                resolved = generate()
                Log.i(TAG, "no fleet uuid available; generated one for this panel")
            }

            // Cached before persisting, so a failed prefs write still yields one ID for the rest
            // of this process.
            cached = resolved
            runCatching {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY, resolved).apply()
            }
            // Non-null here because step 3 always assigns when the earlier steps found nothing.
            return resolved!!
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun readExternal(): String? = runCatching {
        val f = File(EXTERNAL_FILE)
        // Returns null both when the file cannot be read and when its content is empty or too
        // long.
        if (f.canRead()) f.readText().trim().takeIf { it.isNotEmpty() && it.length <= 64 }
        else null
    }.getOrElse {
        Log.d(TAG, "fleet uuid file not readable (${it.message ?: "no access"})")
        null
    }

    /** Four random bytes rendered as 8 uppercase hex chars ("3A5F09C2"). */
    private fun generate(): String {
        val bytes = ByteArray(4)
        SecureRandom().nextBytes(bytes)
        // Each byte is masked to two hex digits, so 4 bytes always give exactly 8 characters,
        // matching SHAPE.
        return bytes.joinToString("") { "%02X".format(it) }
    }

    private fun isValid(id: String?): Boolean = id != null && SHAPE.matches(id)
}
