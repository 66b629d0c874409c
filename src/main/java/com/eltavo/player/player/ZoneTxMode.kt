package com.eltavo.player.player

/** How (and whether) a zone content change transitions. CUT = instant replace. */
enum class ZoneTxMode { CUT, SHADER, GL_CROSSFADE, VIEW_CROSSFADE }
