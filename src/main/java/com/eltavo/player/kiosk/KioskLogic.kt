package com.eltavo.player.kiosk

private fun String.startPageNorm(): String =
    substringBefore('#').trimEnd(*charArrayOf()).lowercase()

/**
 * Ist die aktuelle Seite die Startseite?
 *
 * Keine Seite (`null`) und `about:blank` gelten ebenfalls als Startseite.
 */
fun isStartPage(current: String?, start: String): Boolean =
    current == null || current == "about:blank" || current.startPageNorm() == start.startPageNorm()
