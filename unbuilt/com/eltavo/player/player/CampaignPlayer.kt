package com.eltavo.player.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

/**
 * Sequences a [Campaign]'s steps autonomously on the always-on stage:
 * run a step, hold its duration, cross-fade to the next eligible step,
 * wrap at the end. Tick-driven (one runnable).
 *
 * Render dispatch / stop are caller-owned callbacks — this class only
 * sequences.
 */
class CampaignPlayer(
    private val stage: View,
    private val zones: () -> ZoneManager?,
    private val render: (CampaignStep) -> Unit,
    private val onLayoutStart: (CampaignStep.Layout) -> Unit,
    private val onItemStart: (CampaignStep.Item) -> Unit,
    private val onNothingAllowed: () -> Unit,
) {
    companion object {
        /**
         * Length of each half of the cross-fade, out and then in.
         */
        const val FADE_MS = 250L
    }

    private val TAG = "CampaignPlayer"
    private val handler = Handler(Looper.getMainLooper())
    private var advance: Runnable? = null
    private var campaign: Campaign? = null
    private var index = -1

    val isActive: Boolean get() = campaign != null
    val currentIndex: Int get() = index

    fun apply(c: Campaign) {
        // A payload with the same signature leaves playback running instead of restarting at step
        // 0.
        if (this.campaign?.sig == c.sig) return
        stop()
        this.campaign = c
        Log.i(TAG, "playing ${c.steps.size} step(s)")
        runStep(0)
    }

    fun stop() {
        advance?.let { handler.removeCallbacks(it) }
        advance = null
        campaign = null
        index = -1
    }

    /** A step is skipped when its zone gate is closed or it's
     *  unrenderable here (a Layout with no zone items). Any failure
     *  while checking lets the step through. */
    private fun allowed(s: CampaignStep): Boolean {
        // When ZoneManager is absent the gate is treated as open.
        return try {
            // A Layout with no zone items would only blank the screen.
            if (s is CampaignStep.Layout && s.zoneItems.isEmpty()) false
            else zones()?.allows(s.gate) ?: true
        } catch (t: Throwable) {
            true
        }
    }

    private fun runStep(from: Int) {
        val c = campaign ?: return
        // Only one advance timer may be pending; a newer runStep cancels the earlier one.
        advance?.let { handler.removeCallbacks(it) }
        val next = Campaign.nextAllowed(c.steps, from) { allowed(it) }
        if (next == -1) {
            // Nothing renders right now. Schedule a wake-up and leave the
            // stage as-is.
            index = -1
            onNothingAllowed()
            // Retries from the same position every 30 s until some step passes its gate again.
            schedule(30_000L) { runStep(from) }
            return
        }
        index = next
        val step = c.steps[next]
        // Content is swapped under a 250ms cross-fade.
        stage.animate().cancel()
        stage.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            // Only render and fade in when this transition still owns the
            // step: a stop() or a newer runStep may have happened during
            // the fade.
            if (campaign !== c || index != next) return@withEndAction
            try {
                render(step)
            } catch (t: Throwable) {
                // One bad step must not freeze the cycle: log, let the
                // timer still advance to the next step.
                Log.w(TAG, "step $next failed to render: ${t.message}")
            }
            when (step) {
                is CampaignStep.Layout -> onLayoutStart(step)
                is CampaignStep.Item -> onItemStart(step)
            }
            stage.animate().alpha(1f).setDuration(FADE_MS).start()
        }.start()
        // The hold includes the fade-out, so the timer starts together with the fade rather than
        // after it. It is armed even if rendering later fails.
        schedule(step.durationMs + FADE_MS) { runStep(next + 1) }
    }

    private fun schedule(ms: Long, fn: () -> Unit) {
        // advance keeps a reference to the runnable so stop() and runStep can cancel it.
        val r = Runnable { fn() }
        advance = r
        handler.postDelayed(r, ms)
    }
}
