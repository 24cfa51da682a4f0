/*
 * Stands in for CameraX's Recorder under Robolectric (bound or not; no encoder runs): a recording
 * hears Start; stopped, its file becomes a video of the wall-clock time it ran (Stubs.video),
 * upright for the target rotation its VideoCapture had at the start (1920×1080 if turned, tagged
 * 180° past ROTATION_90, as VideoImporter reads it), then it hears Finalize with that duration,
 * or ERROR_INVALID_OUTPUT_OPTIONS where the file can't be written.
 */
package de.lanrara.takecam.stubs

import android.net.Uri
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import java.io.IOException
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(Recorder::class)
class RecorderStub {
    /** Its VideoCapture's target rotation (Surface.ROTATION_*), from VideoCaptureRotation. */
    var rotation = 0
    private var pending: PendingRecording? = null
    private var turn = 0
    private var startNs = 0L

    @Implementation
    protected fun start(p: PendingRecording): Recording {
        pending = p
        turn = rotation
        startNs = System.nanoTime()
        send(p, "start", 0)
        return make("from", p, 0L)
    }

    @Implementation
    protected fun stop(r: Recording, error: Int, cause: Throwable?) {
        val p = pending ?: return
        pending = null
        val ns = System.nanoTime() - startNs
        val file = p.get<FileOutputOptions>("outputOptions").file
        val (w, h) = if (turn % 2 == 0) 1080 to 1920 else 1920 to 1080
        val results = make<OutputResults>("of", Uri.fromFile(file))
        try {
            Stubs.video(file, ns / 1_000_000, w, h, turn / 2 * 180)
            send(p, "finalize", ns, results)
        } catch (e: IOException) {
            send(p, "finalizeWithError", ns, results, VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS, e)
        }
    }

    /** Hands [p]'s listener, on its executor, the event VideoRecordEvent.[kind] makes at [ns] recorded. */
    private fun send(p: PendingRecording, kind: String, ns: Long, vararg more: Any) {
        val audio = make<AudioStats>("of",
            if (p.get("isAudioEnabled")) AudioStats.AUDIO_STATE_ACTIVE else AudioStats.AUDIO_STATE_DISABLED, null, 0.0, 0L)
        val stats = make<RecordingStats>("of", ns, 0L, audio)
        val event = make<VideoRecordEvent>(kind, p.get("outputOptions"), stats, *more)
        p.get<Executor>("listenerExecutor").execute { p.get<Consumer<VideoRecordEvent>>("eventListener").accept(event) }
    }

    private fun <T> PendingRecording.get(field: String): T = ReflectionHelpers.getField(this, field)

    /** [T]'s hidden static factory [name]. */
    private inline fun <reified T> make(name: String, vararg args: Any?) =
        T::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(null, *args) as T
}

/** Hands a VideoCapture's target rotation to its Recorder's stand-in as well (a UseCase, so AnalysisFrames' child). */
@Implements(VideoCapture::class)
class VideoCaptureRotation : AnalysisFrames() {
    @RealObject private lateinit var real: VideoCapture<*>

    @Implementation
    fun setTargetRotation(rotation: Int) {
        (Shadow.extract<Any?>(real.output) as? RecorderStub)?.rotation = rotation
        Shadow.directlyOn<Unit, VideoCapture<*>>(real, VideoCapture::class.java, "setTargetRotation",
            ClassParameter.from(Int::class.java, rotation))
    }
}
