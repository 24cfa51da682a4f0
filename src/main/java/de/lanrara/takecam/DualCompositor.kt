/*
 * Composites two concurrently bound cameras into one picture with OpenGL ES. bindDualGl binds the
 * full-frame camera with preview, video capture and the compositor's CameraEffect, and binds the
 * other camera with a Preview whose surface the compositor supplies. Each camera writes into a
 * SurfaceTexture on its own external texture. Overlay frames only latch their image and matrix,
 * while each full-frame frame triggers one draw into every CameraX output, so output timing
 * follows the full-frame camera. The fragment shader blends the overlay into a DualLayout rect,
 * cropped to the rect's aspect, and cuts it to a circle for shape 2. All EGL and GL work,
 * including every camera callback, runs on one HandlerThread whose first task is setUp; teardown
 * waits until release was called and both input surfaces have been returned.
 */
package de.lanrara.takecam

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraSelector
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executor
import kotlin.math.abs

private const val TAG = "TakeCamDualGL"

/**
 * frontFull picks which lens fills the frame, and rotation reaches the compositor through
 * createOverlayPreview, which both the overlay Preview and draw use.
 */
fun bindDualGl(
    provider: ProcessCameraProvider,
    owner: LifecycleOwner,
    preview: Preview,
    videoCapture: VideoCapture<Recorder>,
    compositor: DualCompositor,
    frontFull: Boolean,
    rotation: Int,
): ConcurrentCamera {
    // Throws before bindToLifecycle is called, so no camera is bound when the pair is missing.
    if (!hasFrontBackPair(provider)) {
        throw UnsupportedOperationException("Dual nicht unterstützt")
    }

    // Preview and video of the full-frame camera both pass through compositor.effect, so both
    // receive the composited picture.
    val previewVideoGroup = UseCaseGroup.Builder()
        .addUseCase(preview)
        .addUseCase(videoCapture)
        .addEffect(compositor.effect)                 // Compositor als Effekt
        .build()

    // The overlay Preview's surface comes from the compositor, so its frames are only sampled as
    // the overlay texture.
    val overlayGroup = UseCaseGroup.Builder()
        .addUseCase(compositor.createOverlayPreview(rotation)) // respektiert Rotation
        .build()

    // With frontFull true the front camera fills the frame and the back camera is the overlay;
    // false swaps the two.
    val bgSelector = if (frontFull) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
    val ovSelector = if (frontFull) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA

    return provider.bindToLifecycle(
        listOf(
            ConcurrentCamera.SingleCameraConfig(bgSelector, previewVideoGroup, owner),
            ConcurrentCamera.SingleCameraConfig(ovSelector, overlayGroup, owner)
        )
    )
}

/**
 * Draws one full-screen quad: uv runs 0..1 across the output, uTex maps it to full-frame texture
 * coordinates and uPos to the upright-frame position that the overlay rect uses.
 */
private const val VERTEX = """
attribute vec2 aPos;
uniform mat4 uTex, uPos;
varying vec2 vTex, vPos;
void main() {
    vec4 uv = vec4(aPos * .5 + .5, 0., 1.);
    vTex = (uTex * uv).xy;
    vPos = (uPos * uv).xy;
    gl_Position = vec4(aPos, 0., 1.);
}"""

// vPos is the position in the upright frame (y down), l the position inside the overlay rect. d is
// the pixel distance outside the rect with corner radius uPx.z (0 rectangle/square, half: circle).
private const val FRAGMENT = """#extension GL_OES_EGL_image_external : require
precision highp float;
uniform samplerExternalOES uFull, uOv;
uniform mat4 uOvM;
uniform vec4 uRect;
uniform vec3 uPx;
varying vec2 vTex, vPos;
void main() {
    vec2 l = (vPos - uRect.xy) / uRect.zw;
    vec2 s = uRect.zw * uPx.xy;
    vec2 q = abs(l - .5) * s - s * .5 + uPx.z;
    float d = length(max(q, 0.)) + min(max(q.x, q.y), 0.) - uPx.z;
    gl_FragColor = mix(texture2D(uFull, vTex), texture2D(uOv, (uOvM * vec4(l, 0., 1.)).xy),
        clamp(.5 - d, 0., 1.));
}"""

/**
 * Setzt beide Kamerabilder mit OpenGL ES zusammen: das Bild der Vollbild-Kamera (über [effect]) und
 * darüber das der Overlay-Kamera ([createOverlayPreview]) im Rahmen und in der Form von [layout].
 * Vorschau und Aufnahme bekommen dasselbe Bild. Alles GL läuft auf einem HandlerThread.
 */
class DualCompositor : SurfaceProcessor {
    private val thread = HandlerThread(TAG).apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Serves the CameraEffect, the overlay surface provider, surface results and output close
     * events, so all of them run in order on the GL thread with setUp and draw.
     */
    private val executor = Executor { handler.post(it) }

    /** Effekt für Preview und VideoCapture der Vollbild-Kamera. */
    val effect = object : CameraEffect(PREVIEW or VIDEO_CAPTURE, executor, this@DualCompositor,
        { Log.e(TAG, "Compositor-Fehler", it) }) {}

    /** Rahmen und Form (0 Rechteck, 1 Quadrat, 2 Kreis) des Overlays, als Anteile des Bildes. */
    @Volatile var layout = DualLayout()
    /**
     * Written by createOverlayPreview on the caller's thread and read by draw; a value r turns the
     * upright frame by r*90 degrees.
     */
    @Volatile private var rotation = Surface.ROTATION_0

    /**
     * Set by setUp, which init posts first, so every later task on the handler finds them
     * initialised.
     */
    private lateinit var display: EGLDisplay
    private lateinit var config: EGLConfig
    private lateinit var context: EGLContext
    private lateinit var pbuffer: EGLSurface
    private var program = 0
    /**
     * Four clip-space corners in triangle-strip order: 32 bytes hold 8 floats, 2 per vertex, read
     * through attribute 0.
     */
    private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).position(0)
    /**
     * Each CameraX output with its EGL window surface; draw renders into all of them until a close
     * listener or tearDown destroys the surface.
     */
    private val outputs = HashMap<SurfaceOutput, EGLSurface>()
    /**
     * Tell onFrame which camera a frame came from; they stay null until attach runs for that
     * camera.
     */
    private var full: SurfaceTexture? = null
    private var overlay: SurfaceTexture? = null
    private var fullTex = 0
    private var overlayTex = 0
    /**
     * Overlay buffer size taken from its request; the initial 1 x 1 gives draw's crop an aspect of
     * 1 until the overlay is attached.
     */
    private var overlayW = 1
    private var overlayH = 1
    /**
     * Input surfaces handed to CameraX and not yet returned; together with released, this count
     * decides when tearDown runs.
     */
    private var inputs = 0
    private var released = false
    /**
     * Scratch matrices reused each frame: stM and overlayM are the cameras' texture matrices, and
     * the rest hold products built in draw.
     */
    private val stM = FloatArray(16)
    private val overlayM = FloatArray(16)
    private val texM = FloatArray(16)
    private val upright = FloatArray(16)
    private val m = FloatArray(16)
    private val toUpright = FloatArray(16)
    private val fromUpright = FloatArray(16)
    private val pos = FloatArray(16)
    private val crop = FloatArray(16)

    init {
        handler.post(::setUp)
    }

    /** Preview der Overlay-Kamera; ihre Fläche stellt der Compositor, aufrecht für [rotation]. */
    fun createOverlayPreview(rotation: Int): Preview {
        // Stored for draw, which applies the same rotation to both camera images.
        this.rotation = rotation
        return Preview.Builder().setTargetRotation(rotation).build()
            .also { it.setSurfaceProvider(executor) { request -> attach(request, true) } }
    }

    /** Gibt GL und Thread frei, sobald CameraX beide Eingangsflächen zurückgegeben hat. */
    fun release() {
        // When inputs are still open, the last returned input surface calls tearDown instead of
        // this task.
        handler.post {
            released = true
            if (inputs == 0) tearDown()
        }
    }

    /**
     * The full-frame camera's input arrives here and becomes the non-overlay SurfaceTexture.
     */
    override fun onInputSurface(request: SurfaceRequest) = attach(request, false)

    override fun onOutputSurface(surfaceOutput: SurfaceOutput) {
        // The only event is the request to close, e.g. when the pipeline is rebuilt.
        val surface = surfaceOutput.getSurface(executor) {
            // The EGL surface leaves the map before the output is closed, so draw never renders
            // into a surface CameraX has taken back.
            outputs.remove(surfaceOutput)?.let { EGL14.eglDestroySurface(display, it) }
            surfaceOutput.close()
        }
        // Uses the shared recordable config, so encoder and preview outputs can share the one
        // context.
        outputs[surfaceOutput] =
            EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
    }

    private fun setUp() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        EGL14.eglInitialize(display, IntArray(1), 0, IntArray(1), 0)
        val configs = arrayOfNulls<EGLConfig>(1)
        // Requests RGBA 8888, ES 2, recordable, and usable for both window and pbuffer surfaces,
        // so one config serves the outputs and the 1 x 1 placeholder.
        EGL14.eglChooseConfig(display, intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE
        ), 0, configs, 0, 1, IntArray(1), 0)
        config = configs[0]!!
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        // The context needs a surface before any output exists.
        pbuffer = EGL14.eglCreatePbufferSurface(display, config,
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        // A current context is needed for program creation here and for the texture generation in
        // attach.
        EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
        // Must come before linking to pin aPos to attribute 0, which the vertex pointer below
        // uses.
        GLES20.glBindAttribLocation(program, 0, "aPos")
        GLES20.glLinkProgram(program)
        // The program stays in use for the thread's lifetime, so draw only sets uniforms.
        GLES20.glUseProgram(program)
        // The overlay sampler reads unit 1, and uFull keeps its default of unit 0, matching the
        // bindings in draw.
        GLES20.glUniform1i(uniform("uOv"), 1)
        // Set once, because the single context keeps this attribute state for every surface.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(0)
    }

    private fun shader(type: Int, source: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    private fun uniform(name: String) = GLES20.glGetUniformLocation(program, name)

    /** Gibt einer Kamera eine SurfaceTexture auf einer eigenen OES-Textur. */
    private fun attach(request: SurfaceRequest, isOverlay: Boolean) {
        // Generated on the GL thread, where the context is current; each request gets a new
        // texture.
        val tex = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        val st = SurfaceTexture(tex)
        st.setDefaultBufferSize(request.resolution.width, request.resolution.height)
        // Frames are delivered on the GL handler, where updateTexImage can run with the context
        // current.
        st.setOnFrameAvailableListener(::onFrame, handler)
        if (isOverlay) {
            overlay = st
            overlayTex = tex
            overlayW = request.resolution.width
            overlayH = request.resolution.height
        } else {
            full = st
            fullTex = tex
        }
        val surface = Surface(st)
        // Counts this surface as live until CameraX returns it in the listener below.
        inputs++
        request.provideSurface(surface, executor) {
            // Runs once CameraX stops using the surface; it frees the surface, the SurfaceTexture
            // and the texture, and tears down if release came first and this was the last input.
            surface.release()
            st.release()
            GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
            if (--inputs == 0 && released) tearDown()
        }
    }

    private fun onFrame(st: SurfaceTexture) {
        // A frame can still be queued when its request has already ended.
        if (st.isReleased) return
        // Latches the newest frame into the bound texture.
        st.updateTexImage()
        // A texture that matches neither field is latched and skipped. Overlay frames refresh only
        // the overlay matrix, so the overlay shows its latest latched frame.
        if (st === overlay) st.getTransformMatrix(overlayM) else if (st === full) draw(st)
    }

    /**
     * Each texture matrix maps the camera's natural-orientation image (upright on the unrotated
     * device, front camera mirrored) to texture coordinates. Turned by the rotation and flipped to
     * y down, that image is the upright frame the layout's fractions refer to.
     */
    private fun draw(st: SurfaceTexture) {
        st.getTransformMatrix(stM)
        // upright = T(.5) S(1,-1) R(rotation*90) T(-.5): about the image centre, it turns
        // natural-orientation coordinates by the rotation and then flips y to grow downward.
        Matrix.setIdentityM(upright, 0)
        Matrix.translateM(upright, 0, .5f, .5f, 0f)
        Matrix.scaleM(upright, 0, 1f, -1f, 1f)
        Matrix.rotateM(upright, 0, rotation * 90f, 0f, 0f, 1f)
        Matrix.translateM(upright, 0, -.5f, -.5f, 0f)
        // toUpright = upright * inverse(stM) maps full-frame texture coordinates into the upright
        // frame.
        Matrix.invertM(m, 0, stM, 0)
        Matrix.multiplyMM(toUpright, 0, upright, 0, m, 0)
        // fromUpright = overlayM * inverse(upright) maps upright positions back into overlay
        // texture coordinates.
        Matrix.invertM(m, 0, upright, 0)
        Matrix.multiplyMM(fromUpright, 0, overlayM, 0, m, 0)
        // The bindings survive the surface switches below because every surface shares one
        // context.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, fullTex)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, overlayTex)
        // Read once, so every output of this frame uses the same layout even if another thread
        // replaces it.
        val layout = layout
        for ((output, surface) in outputs) {
            // texM maps the output's 0..1 coordinates to full-frame texture coordinates; pos then
            // carries them into the upright frame.
            output.updateTransformMatrix(texM, stM)
            Matrix.multiplyMM(pos, 0, toUpright, 0, texM, 0)
            // The output is in the sensor's orientation; the upright frame may swap its sides.
            val swap = abs(pos[1]) > abs(pos[0])
            val w = (if (swap) output.size.height else output.size.width).toFloat()
            val h = (if (swap) output.size.width else output.size.height).toFloat()
            val r = layout.rect(w / h)
            val rw = r.wf * w
            val rh = r.hf * h
            // The overlay image is cropped around its centre to the rect's aspect.
            val overlaySwap = abs(fromUpright[1]) > abs(fromUpright[0])
            // a = rect aspect / overlay upright aspect. For a 300x300 rect and a 640x480 overlay,
            // a = 0.75, so only the middle 480 of 640 columns are sampled.
            val a = rw / rh * (if (overlaySwap) overlayW else overlayH) /
                (if (overlaySwap) overlayH else overlayW)
            Matrix.translateM(crop, 0, fromUpright, 0, .5f, .5f, 0f)
            // Only one axis shrinks, so the overlay fills the rect without stretching.
            Matrix.scaleM(crop, 0, minOf(1f, a), minOf(1f, 1f / a), 1f)
            Matrix.translateM(crop, 0, -.5f, -.5f, 0f)
            EGL14.eglMakeCurrent(display, surface, surface, context)
            // Uses the unswapped size, because the surface itself keeps the sensor's orientation.
            GLES20.glViewport(0, 0, output.size.width, output.size.height)
            GLES20.glUniformMatrix4fv(uniform("uTex"), 1, false, texM, 0)
            GLES20.glUniformMatrix4fv(uniform("uPos"), 1, false, pos, 0)
            GLES20.glUniformMatrix4fv(uniform("uOvM"), 1, false, crop, 0)
            // Left, top, width and height as upright fractions, the space that vPos lives in.
            GLES20.glUniform4f(uniform("uRect"), r.cx - r.wf / 2f, r.cy - r.hf / 2f, r.wf, r.hf)
            // For shape 2 the rect is a pixel square, so a radius of half its side gives a circle;
            // other shapes get radius 0 and sharp corners.
            GLES20.glUniform3f(uniform("uPx"), w, h, if (layout.shape == 2) minOf(rw, rh) / 2f else 0f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Gives every output the full-frame camera's timestamp, which the video encoder uses
            // for frame timing.
            EGLExt.eglPresentationTimeANDROID(display, surface, st.timestamp)
            EGL14.eglSwapBuffers(display, surface)
        }
    }

    private fun tearDown() {
        outputs.forEach { (output, surface) ->
            EGL14.eglDestroySurface(display, surface)
            output.close()
        }
        // Unbinds the context first so the pbuffer and context can actually be destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, pbuffer)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglTerminate(display)
        thread.quitSafely()
    }
}
