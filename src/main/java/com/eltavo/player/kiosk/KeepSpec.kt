package com.eltavo.player.kiosk

/** Megtartandó hostok és minták, valamint hogy a többi oldal adata törlődjön-e. */
data class KeepSpec(
    val hosts: List<String>,
    val patterns: List<String>,
    val wipeSiteData: Boolean = true,
)
