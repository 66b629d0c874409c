package com.eltavo.player.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20.*
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.tan

/**
 * Dewarps a fisheye video into a perspective view.
 *
 * Video frames are rendered into the [Surface] it exposes. Each frame a full-screen
 * quad is drawn: for every output pixel the fragment shader builds its view ray from
 * the view basis and zoom, measures the angle off the lens axis and the azimuth
 * around it, and samples the fisheye circle (centre cx/cy, radius r) at that polar
 * position. Rays beyond half the lens FOV render black.
 */
class FisheyeGlView(context: Context) : GLSurfaceView(context) {

    /** The surface video frames should be rendered into. */
    var surface: Surface? = null
        /**
         * Only the view sets this, always on the main thread: the renderer hands the new surface
         * over through post, and detaching releases and clears it.
         */
        private set

    /** Called with the surface once the GL context has created it. */
    var onSurfaceReady: ((Surface) -> Unit)? = null

    /** The view settings used for the next frame; setting it requests a repaint. */
    @Volatile var view: Fisheye.View? = null
        set(value) { field = value; requestRender() }

    private val renderer = Renderer()

    init {
        // Must come before setRenderer; GLSurfaceView rejects a client version set after the
        // renderer starts.
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        // Frames are drawn only on request: a new decoded frame, a view change, a size change or
        // redraw.
        renderMode = RENDERMODE_WHEN_DIRTY
        // Keeps the external texture and program across pause so the video surface stays valid;
        // without it onSurfaceCreated would build a second surface.
        preserveEGLContextOnPause = true
    }

    /** Repaint with the current view. */
    fun redraw() = requestRender()

    /** Source image size; its aspect corrects the horizontal fisheye radius. */
    fun setImageSize(w: Int, h: Int) { renderer.setImageSize(w, h); requestRender() }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The superclass has stopped the GL thread and waited for it, so the SurfaceTexture is
        // released here on the UI thread, with the Surface wrapping it.
        renderer.release()
        surface?.release()
        surface = null
    }

    private inner class Renderer : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        private var program = 0
        private var oesTex = 0
        private var st: SurfaceTexture? = null
        private val texMatrix = FloatArray(16)
        /**
         * Kept at least 1 so the vertical tangent h * tx / w never divides by zero before the
         * first size arrives.
         */
        private var w = 1; private var h = 1
        /** Source image size in pixels; 0 while unknown. */
        private var imageW = 0; private var imageH = 0
        /** Full-screen quad in clip space, drawn as a triangle strip. */
        private val quad: FloatBuffer = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                // Corners ordered bottom-left, bottom-right, top-left, top-right so a four-vertex
                // strip covers the whole screen.
                put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0)
            }

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            program = link(VERTEX, FRAGMENT)
            val tex = IntArray(1); glGenTextures(1, tex, 0); oesTex = tex[0]
            glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex)
            glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
            glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
            // A SurfaceTexture from an earlier GL context is released before it is replaced.
            st?.release()
            val sTex = SurfaceTexture(oesTex).also { it.setOnFrameAvailableListener(this) }
            st = sTex
            val s = Surface(sTex)
            // Listeners run on the UI thread; a surface from an earlier GL context is released
            // before it is replaced.
            post { surface?.release(); surface = s; onSurfaceReady?.invoke(s) }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            // A zero width or height is raised to 1 to keep the aspect math finite.
            w = width.coerceAtLeast(1); h = height.coerceAtLeast(1); glViewport(0, 0, w, h)
        }

        /**
         * Called on an arbitrary thread; requestRender is thread-safe, and the frame itself is
         * latched on the GL thread in onDrawFrame.
         */
        override fun onFrameAvailable(t: SurfaceTexture?) { requestRender() }

        override fun onDrawFrame(gl: GL10?) {
            val t = st ?: return
            // updateTexImage throws once the SurfaceTexture is released or abandoned; that frame
            // is skipped rather than crashing the GL thread.
            try { t.updateTexImage() } catch (e: Exception) { Log.w(TAG, "updateTexImage: ${e.message}"); return }
            t.getTransformMatrix(texMatrix)
            val v = view
            glClearColor(0f, 0f, 0f, 1f); glClear(GL_COLOR_BUFFER_BIT)
            // The screen is still cleared to black, so a missing view or failed program shows
            // black rather than a stale frame.
            if (v == null || program == 0) return

            val vp = v.current
            val basis = Fisheye.basis(vp)
            val fov = Math.toRadians(vp.zoom)
            val tx = tan(fov / 2.0)
            // The vertical half-extent follows the screen aspect so pixels stay square; e.g. zoom
            // 90 on 1920x1080 gives tx 1.0 and ty 0.5625.
            val ty = h * tx / w
            // Image aspect (w/h); the horizontal radius is divided by it so the
            // fisheye circle stays round in pixels. Unknown size counts as square.
            val aspect = if (imageW > 0 && imageH > 0) imageW.toDouble() / imageH else 1.0

            glUseProgram(program)
            glUniform3f(uniform("uDir"), basis.d[0].toFloat(), basis.d[1].toFloat(), basis.d[2].toFloat())
            glUniform3f(uniform("uRight"), basis.right[0].toFloat(), basis.right[1].toFloat(), basis.right[2].toFloat())
            glUniform3f(uniform("uUp"), basis.up[0].toFloat(), basis.up[1].toFloat(), basis.up[2].toFloat())
            glUniform2f(uniform("uTan"), tx.toFloat(), ty.toFloat())
            // Half the lens FOV in radians: the angle from the lens axis at the rim.
            glUniform1f(uniform("uLensHalf"), (Math.toRadians(vp.lensFov) / 2.0).toFloat())
            glUniform1f(uniform("uRot"), Math.toRadians(vp.rotation).toFloat())
            glUniform2f(uniform("uCenter"), vp.cx.toFloat(), vp.cy.toFloat())
            // With r 0.5 on a 1920x1080 image, aspect 1.778 gives a horizontal radius of about
            // 0.281 in texture units and a vertical one of 0.5.
            glUniform2f(uniform("uRadius"), (vp.r / aspect).toFloat(), vp.r.toFloat())
            glUniformMatrix4fv(uniform("uTexMatrix"), 1, false, texMatrix, 0)
            glActiveTexture(GL_TEXTURE0); glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex)
            glUniform1i(uniform("uTex"), 0)

            val a = glGetAttribLocation(program, "aPos")
            glEnableVertexAttribArray(a)
            glVertexAttribPointer(a, 2, GL_FLOAT, false, 0, quad)
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
            glDisableVertexAttribArray(a)
        }

        /**
         * The location is looked up by name on every draw; a name missing from the program yields
         * -1, and GL ignores uniform calls at -1.
         */
        private fun uniform(name: String) = glGetUniformLocation(program, name)

        fun release() { st?.release(); st = null }

        private fun compile(type: Int, src: String): Int {
            val s = glCreateShader(type); glShaderSource(s, src); glCompileShader(s)
            val ok = IntArray(1); glGetShaderiv(s, GL_COMPILE_STATUS, ok, 0)
            // A failed shader is deleted and 0 returned, which link passes on so onDrawFrame skips
            // drawing.
            if (ok[0] == 0) { Log.e(TAG, "shader: ${glGetShaderInfoLog(s)}"); glDeleteShader(s); return 0 }
            return s
        }

        private fun link(vs: String, fs: String): Int {
            val v = compile(GL_VERTEX_SHADER, vs); val f = compile(GL_FRAGMENT_SHADER, fs)
            if (v == 0 || f == 0) return 0
            val p = glCreateProgram(); glAttachShader(p, v); glAttachShader(p, f); glLinkProgram(p)
            val ok = IntArray(1); glGetProgramiv(p, GL_LINK_STATUS, ok, 0)
            // On link failure the program object is not deleted; 0 is returned so nothing is
            // drawn.
            if (ok[0] == 0) { Log.e(TAG, "link: ${glGetProgramInfoLog(p)}"); return 0 }
            return p
        }

        /** Record the source image size. */
        fun setImageSize(vw: Int, vh: Int) { imageW = vw; imageH = vh }
    }

    private companion object {
        private const val TAG = "FisheyeGlView"

        const val VERTEX = """
attribute vec2 aPos;
varying vec2 vPos;
void main() {
  gl_Position = vec4(aPos, 0.0, 1.0);
  vPos = aPos;
}
"""

        // For each output pixel: build its view ray, take its angle off the lens
        // axis (theta) and its azimuth (phi, turned by uRot), and sample the fisheye
        // circle at radius theta/uLensHalf along phi. Rays past uLensHalf are black.
        const val FRAGMENT = """
#extension GL_OES_EGL_image_external : require
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform samplerExternalOES uTex;
uniform mat4 uTexMatrix;
uniform vec3 uDir;
uniform vec3 uRight;
uniform vec3 uUp;
uniform vec2 uTan;
uniform float uLensHalf;
uniform float uRot;
uniform vec2 uCenter;
uniform vec2 uRadius;
varying vec2 vPos;
void main() {
  vec3 ray = normalize(uDir + vPos.x * uTan.x * uRight + vPos.y * uTan.y * uUp);
  float theta = acos(clamp(ray.z, -1.0, 1.0));
  if (theta > uLensHalf) {
    gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
    return;
  }
  float phi = atan(ray.y, ray.x) + uRot;
  float rho = theta / uLensHalf;
  vec2 uv = uCenter + uRadius * rho * vec2(cos(phi), sin(phi));
  vec4 st = uTexMatrix * vec4(uv.x, 1.0 - uv.y, 0.0, 1.0);
  gl_FragColor = texture2D(uTex, st.xy);
}
"""
    }
}
