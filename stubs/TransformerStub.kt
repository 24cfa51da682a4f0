/*
 * Stands in for Media3's Transformer under Robolectric, where no encoder runs: start() plays the
 * clips one by one on the application looper for their clipping windows (to the end: the duration
 * MediaMetadataRetriever reads) and writes a video of the summed length (Stubs.video) in the frame
 * the first clip's effects give; the listeners hear onCompleted, or onError for a clip that is no
 * video.
 */
package de.lanrara.takecam.stubs

import android.media.MediaMetadataRetriever as M
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Size
import androidx.media3.effect.GlMatrixTransformation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(Transformer::class)
class TransformerStub {
    @RealObject private lateinit var real: Transformer
    private var progress = -1 // percent done; -1: no export runs

    private fun send(event: (Transformer.Listener) -> Unit) {
        progress = -1
        ReflectionHelpers.getField<ListenerSet<Transformer.Listener>>(real, "listeners").sendEvent(C.INDEX_UNSET, event)
    }

    @Implementation
    fun start(composition: Composition, path: String) {
        progress = 0
        step(composition, path, 0, 0, null)
    }

    private fun step(c: Composition, path: String, i: Int, ms: Long, size: Size?): Boolean = Handler(real.applicationLooper).post {
        val items = c.sequences[0].editedMediaItems
        if (progress < 0) return@post
        if (i == items.size) {
            Stubs.video(File(path), ms, size!!.width, size.height)
            return@post send { it.onCompleted(c, ExportResult.Builder().setDurationMs(ms).build()) }
        }
        val r = M()
        val (full, w, h, rot) = try {
            r.setDataSource(items[i].mediaItem.localConfiguration!!.uri.path)
            listOf(M.METADATA_KEY_DURATION, M.METADATA_KEY_VIDEO_WIDTH, M.METADATA_KEY_VIDEO_HEIGHT, M.METADATA_KEY_VIDEO_ROTATION)
                .map { r.extractMetadata(it)?.toInt() ?: throw IOException("no video") }
        } catch (e: IOException) {
            return@post send { it.onError(c, ExportResult.Builder().build(),
                ExportException.createForAssetLoader(e, ExportException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)) }
        } finally {
            r.release()
        }
        val clip = items[i].mediaItem.clippingConfiguration
        val end = if (clip.endPositionMs == C.TIME_END_OF_SOURCE) full.toLong() else clip.endPositionMs
        progress = 100 * (i + 1) / items.size
        step(c, path, i + 1, ms + end - clip.startPositionMs, size ?: items[i].effects.videoEffects
            .filterIsInstance<GlMatrixTransformation>()
            .fold(if (rot % 180 == 0) Size(w, h) else Size(h, w)) { s, e -> e.configure(s.width, s.height) })
    }

    @Implementation
    fun getProgress(holder: ProgressHolder) = if (progress < 0) Transformer.PROGRESS_STATE_NOT_STARTED
        else Transformer.PROGRESS_STATE_AVAILABLE.also { holder.progress = progress }

    @Implementation
    fun cancel() {
        progress = -1
    }
}
