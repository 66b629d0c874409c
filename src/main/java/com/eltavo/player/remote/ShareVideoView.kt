package com.eltavo.player.remote

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * One screen-share tile's [TextureView] render target — a [VideoSink] that draws an
 * incoming share track onto its own GL surface.
 */
class ShareVideoView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener, VideoSink {
    private val renderer = EglRenderer("st-screen-share")

    @Volatile private var frameW = 0
    @Volatile private var frameH = 0

    /** Natural frame size in physical pixels, fired on the main thread on the first frame
     *  and whenever the stream's size changes. */
    var onFrameSize: ((Int, Int) -> Unit)? = null

    @Volatile private var released = false

    init {
        surfaceTextureListener = this
        isOpaque = false
    }

    /** Binds the shared EGL context. */
    fun init(egl: EglBase.Context) {
        renderer.init(egl, EglBase.CONFIG_PLAIN, GlRectDrawer())
        // The surface may already exist before init, in which case onSurfaceTextureAvailable will
        // not fire again.
        if (isAvailable) surfaceTexture?.let { renderer.createEglSurface(it) }
    }

    override fun onFrame(frame: VideoFrame) {
        // Frames arriving after release() are ignored.
        if (released) return
        val w = frame.rotatedWidth
        val h = frame.rotatedHeight
        // Only a change in rotated size fires the callback, so steady streams post nothing per
        // frame.
        if (w != frameW || h != frameH) {
            frameW = w; frameH = h
            // Sizes are captured locally because frameW and frameH may change again before the
            // posted block runs on the main thread.
            post { if (!released) onFrameSize?.invoke(w, h) }
        }
        renderer.onFrame(frame)
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        if (!released) renderer.createEglSurface(st)
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) = Unit
    // Returns true so the TextureView releases the SurfaceTexture. Waits, for at most
    // one second, until the render thread has released the EGL surface.
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        val latch = CountDownLatch(1)
        // If releasing throws, the latch is counted down at once so the wait does not run its full
        // second.
        runCatching { renderer.releaseEglSurface { latch.countDown() } }
            .onFailure { latch.countDown() }
        runCatching { latch.await(1, TimeUnit.SECONDS) }
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit

    fun release() {
        if (released) return
        // Set before releasing the renderer so onFrame and pending posts stop using it.
        released = true
        runCatching { renderer.release() }
    }
}
