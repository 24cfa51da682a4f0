package de.lanrara.takecam

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File

/** Holt ein ausgewähltes Video ins Projekt und liest Dauer und Ausrichtung. */
object VideoImporter {

    /** Dauer des Clips und seine Ausrichtung als Surface.ROTATION_*. */
    data class Info(val durationMs: Long, val surfaceRotation: Int)

    /**
     * Copies [uri] to [dest] and reads its duration and rotation. Null when the copy fails or
     * the file is no readable video (no duration or frame size).
     */
    fun copyAndInspect(context: Context, uri: Uri, dest: File): Info? = try {
        context.contentResolver.openInputStream(uri)!!.use { i -> dest.outputStream().use { i.copyTo(it) } }
        MediaMetadataRetriever().use { r ->
            r.setDataSource(dest.path)
            fun num(key: Int) = r.extractMetadata(key)?.toIntOrNull()
            val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            val w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val h = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val deg = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0
            // Device rotation while recording: landscape-stored frames tagged 90° came from an
            // upright device (ROTATION_0), untagged ones from a device turned sideways (ROTATION_90).
            if (ms == null || w == null || h == null) null
            else Info(ms, ((if (w > h) 90 else 0) - deg).mod(360) / 90)
        }
    } catch (_: Exception) {
        null
    }
}
