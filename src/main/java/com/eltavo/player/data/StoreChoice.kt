package com.eltavo.player.data

/**
 * Eldönti, hogy a titkos vagy a sima tároló pillanatképe legyen-e a forrás.
 * null-érték = nincs használható adat.
 */
object StoreChoice {

    data class Snapshot(
        val serverUrl: String,
        val deviceId: String,
        val deviceToken: String,
        val isPaired: Boolean,
    )

    /** A kitöltött mezők száma; null esetén -1, így a hiányzó adat sosem egyenlő az üressel. */
    fun score(s: Snapshot?): Int {
        /**
         * Missing data scores -1, so a null snapshot loses even to an all-empty one, which scores
         * 0.
         */
        if (s == null) return -1     // nincs használható adat
        var n = 0
        if (s.serverUrl.isNotEmpty()) n++
        if (s.deviceId.isNotEmpty()) n++
        if (s.deviceToken.isNotEmpty()) n++
        if (s.isPaired) n++
        return n
    }

    /** True, ha a titkos tároló pontszáma legalább akkora, mint a simáé. */
    fun useSecure(secure: Snapshot?, plain: Snapshot?): Boolean {
        val secScore = score(secure)
        val plainScore = score(plain)
        // Ties favour the secure store: 2 vs 2 gives true. Both null (-1 vs -1) also gives true,
        // so preferSecure has to check for null itself.
        return secScore >= plainScore
    }

    /**
     * Csak akkor maradjon a titkos tároló, ha létezik, még sosem hibázott,
     * és legalább annyi adatot tartalmaz, mint a sima.
     */
    fun preferSecure(secure: Snapshot?, plain: Snapshot?, secureEverFailed: Boolean): Boolean =
        !secureEverFailed && secure != null && useSecure(secure, plain)
}
