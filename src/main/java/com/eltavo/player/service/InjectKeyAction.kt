package com.eltavo.player.service

import android.util.Log

/**
 * Performs a synthetic keypress by spawning `input keyevent <code>`.
 * A non-zero exit or a failure to run the command is only logged.
 */
private class InjectKeyAction(
    private val code: String,
    private val keycode: String
) : () -> Unit {
    override fun invoke() {
        try {
            // Passing an argument array runs the command without a shell, so code is never split
            // or interpreted.
            val proc = Runtime.getRuntime().exec(arrayOf("input", "keyevent", code))
            // Blocks the calling thread until the input process exits; do not invoke this on the
            // main thread.
            val exit = proc.waitFor()
            // Only the exit status is checked; the process output is never read.
            if (exit != 0) {
                Log.w(
                    "WebSocketService",
                    "shell 'input keyevent $code' exited $exit ($keycode not injected - process lacks INJECT_EVENTS)"
                )
            }
        } catch (e: Exception) {
            // The action never throws, so a failed keypress cannot break its caller.
            Log.e("WebSocketService", "Key injection failed for $keycode: ${e.message}")
        }
    }
}
