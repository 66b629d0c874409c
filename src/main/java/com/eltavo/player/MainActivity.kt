package com.eltavo.player

import org.json.JSONObject

/** A finite numeric scalar read leniently: absent/null/non-finite -> null. */
private fun JSONObject.numOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    // Non-numeric text yields NaN through the default, and NaN or infinity then becomes null.
    return optDouble(key, Double.NaN).takeIf { it.isFinite() }
}
