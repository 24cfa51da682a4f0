/*
 * Stands in for the camera's capture results under Robolectric, whose capture session never
 * answers: a single capture is answered once, the repeating request every 33 ms until stopped,
 * replaced or closed, with its settings plus a settled camera's 3A states: AF locked from a
 * trigger START (auto or continuous AF) to a CANCEL, AE and AWB converged or locked.
 */
package de.lanrara.takecam.stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class CaptureResults {
    @RealObject private lateinit var real: CameraCaptureSession
    @Volatile private var repeating: Any? = null
    private var afLocked = false
    private var ids = 0
    private var frame = 0L

    @Implementation
    fun capture(r: CaptureRequest, cb: CaptureCallback, h: Handler) = captureSingleRequest(r, Executor { h.post(it) }, cb)

    @Implementation
    fun captureSingleRequest(r: CaptureRequest, ex: Executor, cb: CaptureCallback) = (++ids).also { answer(r, ex, cb, it) }

    @Implementation
    fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback, h: Handler) = setSingleRepeatingRequest(r, Executor { h.post(it) }, cb)

    @Implementation
    fun setSingleRepeatingRequest(r: CaptureRequest, ex: Executor, cb: CaptureCallback) = (++ids).also { id ->
        val me = Any().also { repeating = it }
        thread(isDaemon = true) { while (repeating === me) { answer(r, ex, cb, id); Thread.sleep(33) } }
    }

    @Implementation fun stopRepeating() { repeating = null }

    @Implementation fun abortCaptures() { repeating = null }

    @Implementation
    fun close() {
        repeating = null
        getField<CameraCaptureSession.StateCallback>(real, "mStateCallback").onClosed(real)
    }

    @Synchronized
    private fun answer(r: CaptureRequest, ex: Executor, cb: CaptureCallback, id: Int) {
        val (n, t) = ++frame to System.nanoTime()
        val af = r[CaptureRequest.CONTROL_AF_MODE] ?: 0
        when (r[CaptureRequest.CONTROL_AF_TRIGGER]) {
            CaptureRequest.CONTROL_AF_TRIGGER_START -> afLocked = af in 1..4
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> afLocked = false
        }
        val settings = r.nativeCopy.apply {
            set(CaptureResult.CONTROL_AF_STATE, if (afLocked) 4 else if (af in 3..4) 2 else 0)
            set(CaptureResult.CONTROL_AE_STATE, if (r[CaptureRequest.CONTROL_AE_LOCK] == true) 3 else 2)
            set(CaptureResult.CONTROL_AWB_STATE, if (r[CaptureRequest.CONTROL_AWB_LOCK] == true) 3 else 2)
            set(CaptureResult.SENSOR_TIMESTAMP, t)
        }
        // Robolectric's metadata can't move natively, so the result is handed the settings.
        val result = TotalCaptureResult(real.device.id, settings, r, id, n, null, -1, arrayOf())
        setField(result, "mResults", settings)
        ex.execute { cb.onCaptureStarted(real, r, t, n); cb.onCaptureCompleted(real, r, result) }
    }
}
