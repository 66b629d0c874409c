package com.eltavo.player.remote

import org.json.JSONArray

/**
 * Validation + small pure helpers for the identify overlay;
 * the bitmap rendering lives in [QrBitmap].
 */
object IdentifyQr {
    const val MIN_SEC = 3
    const val MAX_SEC = 60
    const val DEFAULT_SEC = 10

    /** Clamp a duration to [MIN_SEC, MAX_SEC]; NaN or non-finite -> [DEFAULT_SEC]. */
    fun clampDuration(v: Double): Int {
        if (v.isNaN() || v.isInfinite()) return DEFAULT_SEC
        // Rounds half up, so 2.5 becomes 3, and 120 is capped at 60.
        return Math.round(v).toInt().coerceIn(MIN_SEC, MAX_SEC)
    }

    /**
     * Validate a QR matrix payload: rows of '0'/'1' chars, each row length equal
     * to the number of rows, between 1 and 200 rows. Null for null/malformed.
     */
    fun parseRows(arr: JSONArray?): List<String>? {
        arr ?: return null
        val n = arr.length()
        // An upper bound of 200 rows limits the work on large payloads.
        if (n !in 1..200) return null
        val out = ArrayList<String>(n)
        for (i in 0 until n) {
            val row = arr.optString(i, "")
            // A missing or non-string row becomes "", whose length never equals n, so the whole
            // matrix is rejected.
            if (row.length != n) return null
            for (c in row) if (c != '0' && c != '1') return null
            out.add(row)
        }
        return out
    }
}
