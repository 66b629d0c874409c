package com.eltavo.player.player

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sin

/**
 * "New call" chime for the queue-display widget.
 *
 * The widget asks for it by calling `window.STQueueChime.chime("<0..1>")`; the [QueueChimeBridge]
 * re-checks whether this screen may ring before any sound. This object is the platform-agnostic
 * core the bridge drives: no Android types, so a JVM unit test can pin it.
 */
object QueueChime {

    /** The `addJavascriptInterface` object name the widget sees as `window.STQueueChime`. */
    const val BRIDGE = "STQueueChime"

    /** Output sample rate (Hz) of the synthesized PCM. */
    const val SAMPLE_RATE = 44100

    /** Default loudness fraction (0..1) when the widget passes no/invalid volume. */
    const val DEFAULT_VOLUME = 0.6f

    /** Default minimum time between two chimes admitted by a [Gate]. */
    const val MIN_GAP_MS = 3_000L

    /** Two tones, each (frequency Hz, onset s, length s): a higher note, then a lower one. */
    val TONES = listOf(Triple(880.0, 0.0, 0.35), Triple(660.0, 0.38, 0.50))

    /**
     * Clamp a widget-supplied volume ("0..1") to 0..1. Anything unparsable / non-finite falls
     * back to [DEFAULT_VOLUME] rather than throwing.
     */
    fun volume(raw: String?): Float {
        // Whitespace around the number is tolerated, so " 0.6 " parses as 0.6.
        val f = raw?.trim()?.toFloatOrNull()
        // toFloatOrNull accepts "NaN" and "Infinity", so those are rejected here instead of
        // reaching coerceIn.
        if (f == null || f.isNaN() || f.isInfinite()) return DEFAULT_VOLUME
        return f.coerceIn(0f, 1f)
    }

    /**
     * True for the widget render endpoint `/api/widgets/<id>/render`, with or without a
     * query string or fragment.
     */
    fun isWidgetPage(url: String?): Boolean {
        if (url == null) return false
        // The id must be one non-empty path segment, and "render" must end the path, so
        // "/render/x" or "/renderer" never match.
        return Regex("""^https?://[^?#]+/api/widgets/[^/?#]+/render(?:[?#]|$)""").containsMatchIn(url)
    }

    /**
     * Synthesize the chime as 16-bit mono PCM at [volume] (0..1). A silent request yields an
     * all-zero buffer without running the tones. Each tone: a sine with a ~20 ms exponential
     * attack and an exponential decay to near silence. Tones mix additively and the result is
     * clamped, so overlap stays clean.
     */
    fun synth(volume: Float, sampleRate: Int = SAMPLE_RATE): ShortArray {
        val v = volume.coerceIn(0f, 1f).toDouble()
        // Total length is 0.38 + 0.50 + 0.05 = 0.93 s, which is 41013 samples at 44100 Hz.
        val total = TONES.maxOf { it.second + it.third } + 0.05 // 50 ms of tail
        val n = (total * sampleRate).toInt()
        val mix = DoubleArray(n)
        // The negated test also treats NaN as silent, and the buffer keeps full length.
        if (!(v > 0.0)) return ShortArray(n)
        // Keeping peak above floor keeps ln(peak / floor) positive. At v = 0.0001, 0.5 * v would
        // fall below the 0.0001 floor and invert both ramps.
        val peak = max(0.0002, 0.5 * v) // exponential decay must start above its target
        val floor = 0.0001
        for (tone in TONES) {
            val i0 = (tone.second * sampleRate).toInt()
            val len = (tone.third * sampleRate).toInt()
            // 0.02 s is 882 samples at 44100 Hz.
            val attack = (0.02 * sampleRate).toInt()
            for (i in 0 until len) {
                // Guards a tone that outruns the buffer. The second tone ends at sample 16758 +
                // 22050 = 38808, inside 41013.
                if (i0 + i >= n) break
                val env = if (i < attack) {
                    floor * exp(ln(peak / floor) * i / attack)
                } else {
                    peak * exp(ln(floor / peak) * (i - attack) / (len - attack))
                }
                // Phase counts from the tone's own onset, so each tone starts at a zero crossing.
                mix[i0 + i] += env * sin(2.0 * PI * tone.first * i / sampleRate)
            }
        }
        val out = ShortArray(n)
        for (i in 0 until n) {
            // Two overlapping tones can sum past 1.0. Clamping first keeps the Short conversion
            // from wrapping.
            out[i] = (mix[i].coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    /**
     * Rate gate: [admit] returns true at most once per [gapMs], consuming the slot. The clock is
     * injectable so a test can pin the timing without sleeping.
     */
    class Gate(
        private val gapMs: Long = MIN_GAP_MS,
        private val clock: () -> Long = { System.currentTimeMillis() },
    ) {
        // Long.MIN_VALUE marks "never admitted", so the first call always passes and now - last is
        // never computed against it.
        private var last = Long.MIN_VALUE

        fun admit(): Boolean {
            val now = clock()
            // If the clock moves backwards, now - last is negative and calls are refused until the
            // gap has elapsed again.
            if (last != Long.MIN_VALUE && now - last < gapMs) return false
            last = now
            return true
        }
    }
}
