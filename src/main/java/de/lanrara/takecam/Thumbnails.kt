package de.lanrara.takecam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File

/** Vorschaubilder aus Takes: Frames per MediaMetadataRetriever, Miniaturen als JPEG-Cache. */
object Thumbnails {

    /**
     * The cached JPEG in [thumb] if there is a readable one; otherwise the take's first frame,
     * scaled so its longest side is at most [maxPx] and written to [thumb]. Null when [take] is
     * null or no frame can be read from it.
     */
    fun load(take: File?, thumb: File, maxPx: Int = 320): Bitmap? {
        if (take == null) return null
        if (thumb.isFile) BitmapFactory.decodeFile(thumb.path)?.let { return it }
        val frame = frames(take, listOf(0L), maxPx)[0] ?: return null
        // A failed write only means the frame is read again next time.
        runCatching { thumb.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
        return frame
    }

    /** Ein Frame je Zeitpunkt aus [timesMs], auf [maxPx] verkleinert; null, wo keiner lesbar ist. */
    fun frames(file: File, timesMs: List<Long>, maxPx: Int = 240): List<Bitmap?> = try {
        MediaMetadataRetriever().use { r ->
            r.setDataSource(file.path)
            timesMs.map { ms ->
                r.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { b ->
                    val s = maxPx.toFloat() / maxOf(b.width, b.height)
                    if (s >= 1f) b else Bitmap.createScaledBitmap(
                        b, (b.width * s).toInt().coerceAtLeast(1), (b.height * s).toInt().coerceAtLeast(1), true,
                    )
                }
            }
        }
    } catch (_: Exception) {
        // Unreadable file: no frame at any time.
        timesMs.map { null }
    }
}
