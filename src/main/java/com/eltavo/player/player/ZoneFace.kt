package com.eltavo.player.player

/** What a zone shows now, the face a transition starts from. */
enum class ZoneFace { NONE, IMAGE, VIDEO }
