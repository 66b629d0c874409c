package com.eltavo.player.player

/**
 * How the Player lays out its content for a manifest.
 */
enum class LayoutMode {
    // A wall member laid out in zones.
    WALL_ZONES,
    // A wall member rendering whole-screen.
    WALL,
    // Several named zones.
    MULTI_ZONE,
    // A single item or slideshow.
    SINGLE,
}
