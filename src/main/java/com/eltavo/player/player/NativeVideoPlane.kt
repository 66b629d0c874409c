package com.eltavo.player.player

/**
 * Pure routing policy (plain JVM, unit-testable) for the native video plane: a video
 * played with zero rotation can skip the WebView compositor. Anything that needs the
 * compositor path (wall content, any stage rotation, fisheye), is audio only, or has
 * no native view is not eligible.
 */
object NativeVideoPlane {
    @JvmStatic
    fun eligible(
        enabled: Boolean,
        hasNativeView: Boolean,
        wallMode: Boolean,
        stageRotationDeg: Float,
        counterTurnDeg: Float,
        fisheye: Boolean,
        audioOnly: Boolean,
    ): Boolean {
        // Any one compositor-bound condition excludes the plane before rotation is checked.
        if (!enabled || !hasNativeView || wallMode || fisheye || audioOnly) return false
        // Both angles are normalized first, so 360, -360 or 720 degrees count as zero rotation,
        // e.g. -360 % 360 is -0, plus 360 then mod 360 gives 0.
        return norm(stageRotationDeg) == 0f && norm(counterTurnDeg) == 0f
    }

    // Wraps any angle, including negative ones, into [0, 360).
    private fun norm(deg: Float): Float = (deg % 360f + 360f) % 360f
}
