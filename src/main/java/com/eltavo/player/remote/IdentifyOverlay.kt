/*
 * Builds and shows a dimmed full-screen overlay on the host with the screen name and, when the
 * payload allows, a QR image with a caption. It removes itself after a clamped number of seconds.
 * Each show first calls hide, so at most one overlay and one pending timer exist, and both are
 * tracked in view and the handler. Sizes scale with the shorter side of the host, and payload
 * validation and bitmap drawing are done by IdentifyQr and QrBitmap.
 */
package com.eltavo.player.remote

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Full-screen identify splash shown on the device itself.
 * Semi-transparent overlay with the screen name (large) and
 * an optional QR code (matrix rows from the payload) pointing at the dashboard
 * screen. Auto-hides after the configured duration; re-showing cancels
 * the previous timer and replaces the view. Not clickable or focusable.
 */
class IdentifyOverlay(
    private val activity: Activity,
    private val host: ViewGroup,
) {
    /**
     * The root currently attached to host, or null; hide uses it to detach the view.
     */
    private var view: View? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The same Runnable instance is posted and removed, so removeCallbacks can cancel the pending
     * auto-hide.
     */
    private val hideRunnable = Runnable { hide() }

    /** Show the overlay described by [payload]; null is treated as an empty payload. */
    fun show(payload: JSONObject?) {
        hide()
        val data = payload ?: JSONObject()
        // A missing key yields NaN, which becomes 10 seconds; 2.4 rounds to 2 and is raised to 3.
        val durationSec = IdentifyQr.clampDuration(data.optDouble("duration_sec", Double.NaN))
        val name = data.optString("name", "")
        val url = data.optString("url", "")
        val qrObj = data.optJSONObject("qr")
        // Null when rows are absent or not a square 0/1 matrix, which skips the QR section.
        val rows = IdentifyQr.parseRows(qrObj?.optJSONArray("rows"))

        val metrics = activity.resources.displayMetrics
        // Before layout, host size can be 0, so display metrics are used instead.
        val screenW = (host.width.takeIf { it > 0 } ?: metrics.widthPixels)
        val screenH = (host.height.takeIf { it > 0 } ?: metrics.heightPixels)
        val shortSide = minOf(screenW, screenH).toFloat()

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        panel.addView(
            TextView(activity).apply {
                text = name
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                // On a 1080-pixel short side the name is about 130 px tall.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, shortSide * 0.12f)
                setShadowLayer(12f, 0f, 2f, 0x99000000.toInt())
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
        )

        // url only gates the QR; the image itself is drawn from rows.
        if (url.isNotEmpty() && rows != null) {
            // On a 1080-pixel short side the target is 324 px; the actual bitmap size sets the
            // ImageView size. A null bitmap drops both the image and its caption.
            val qrPx = (shortSide * 0.3f).toInt()
            qrBitmap(rows, qrPx)?.let { bmp ->
                panel.addView(
                    ImageView(activity).apply {
                        setImageBitmap(bmp)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    },
                    LinearLayout.LayoutParams(bmp.width, bmp.height).apply {
                        topMargin = (shortSide * 0.04f).toInt()
                    }
                )
                panel.addView(
                    TextView(activity).apply {
                        text = "Scan to open this screen in the dashboard"
                        setTextColor(Color.WHITE)
                        alpha = 0.85f
                        gravity = Gravity.CENTER
                        // Never below 14 px on small hosts.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, maxOf(14f, shortSide * 0.028f))
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = (shortSide * 0.02f).toInt() }
                )
            }
        }

        val root = FrameLayout(activity).apply {
            setBackgroundColor(0xC7000000.toInt())
            isClickable = false
            isFocusable = false
            addView(
                panel,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                )
            )
        }
        // The dim background covers the whole host.
        host.addView(
            root,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        // Puts the overlay above host children that were added earlier.
        root.bringToFront()
        view = root

        // durationSec is Int, and multiplying by 1000L gives Long milliseconds; 10 becomes 10000.
        handler.postDelayed(hideRunnable, durationSec * 1000L)
    }

    /** Hide the overlay immediately and cancel any pending auto-hide. */
    fun hide() {
        handler.removeCallbacks(hideRunnable)
        // Detaches from whatever parent holds the view, not only host.
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }

    // --- QR rendering (delegates to the shared [QrBitmap] helper) ---

    private fun qrBitmap(rows: List<String>, targetPx: Int): Bitmap? =
        QrBitmap.draw(rows, targetPx)
}
