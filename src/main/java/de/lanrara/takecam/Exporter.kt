/*
 * Builds a Media3 Composition from a list of clips and copies a finished export file into shared
 * storage. createComposition reads each clip's display size with displaySize and sizes every clip
 * to the first clip's frame. It also adds per-clip rotation, blur or fit effects and optional
 * trimming. The caller renders that composition into the file from newCacheFile, then passes the
 * file to saveToGallery, which either inserts a MediaStore entry or hands off to saveToFolder.
 * Both save paths verify the copy with isIntact, remove the target on any failure and always
 * delete the cache file.
 */
package de.lanrara.takecam

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.effect.GaussianBlurWithFrameOverlaid
import androidx.media3.effect.Presentation
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Composes the take clips into one reencoded MP4 via Media3 Transformer and
 * saves it to the public Movies/TakeCam collection (MediaStore) or to a
 * chosen folder (SAF).
 *
 * Clips can have different resolutions/aspect ratios. Every clip is
 * presented at a common size (the display size of the first clip); clips
 * with a deviating aspect ratio are either fitted or filled with a blurred
 * copy of themselves, as decided per clip by [ProjectStore.Clip.fit].
 */
object Exporter {

    /**
     * Result of a save: the target content URI and the byte length of the cache file at copy time,
     * which isIntact later compares against the stored file.
     */
    class Saved(val uri: Uri, val size: Long)

    /**
     * Sigma handed to GaussianBlurWithFrameOverlaid for the blurred background of blurred clips.
     */
    private const val BLUR_SIGMA = 25f

    /**
     * Needs a non-empty list, since first() throws on an empty one. Clips play in list order in a
     * single sequence, and blurDefault only matters for clips whose fit is 0.
     */
    @Throws(IOException::class)
    fun createComposition(clips: List<ProjectStore.Clip>, blurDefault: Boolean = false): Composition {
        // width×height on display (rotation already applied)
        val (w, h) = displaySize(clips.first().file, clips.first().rotation)
        // Output frame aspect that every clip is compared against, e.g. a 1080×1920 first clip
        // gives 0.5625.
        val targetAspect = w.toFloat() / h

        val items = clips.map { clip ->
            val (cw, ch) = displaySize(clip.file, clip.rotation)
            val aspect = cw.toFloat() / ch

            // fit 0 follows the project default, 2 always blurs, anything else never
            val blur = when (clip.fit) {
                0 -> blurDefault
                2 -> true
                else -> false
            }

            val effects = mutableListOf<Effect>()
            // Rotation per clip: transformation BEFORE the output-size
            // presentation.
            if (clip.rotation != 0) {
                // Example: rotation 90 gives setRotationDegrees(270) and rotation 270 gives 90. A
                // rotation of 0 adds no effect at all.
                effects.add(
                    ScaleAndRotateTransformation.Builder()
                        // CCW angle that rotates r degrees clockwise
                        .setRotationDegrees(((360 - clip.rotation) % 360).toFloat())
                        .build()
                )
            }
            // Blur only kicks in when the aspects differ by more than 0.02, so near-equal clips
            // take the plain fit path even with blur on.
            if (blur && abs(aspect - targetAspect) > 0.02f) {
                // Stretch the clip over the frame as blurred background and
                // overlay the sharp clip scaled back to its own aspect ratio.
                val fx = if (aspect > targetAspect) 1f else aspect / targetAspect
                // Together with fx, this scales the sharp overlay back to the clip's own aspect.
                // For a 16:9 clip (1.778) in a 0.5625 frame the clip is wider, so fx = 1 and fy =
                // 0.5625 / 1.778 ≈ 0.316. A narrower clip keeps fy = 1 and shrinks fx instead.
                val fy = if (aspect > targetAspect) targetAspect / aspect else 1f
                // Effects run in list order, so the frame is rotated first, then stretched to w×h,
                // then blurred with the overlay.
                effects.add(Presentation.createForWidthAndHeight(w, h, Presentation.LAYOUT_STRETCH_TO_FIT))
                effects.add(GaussianBlurWithFrameOverlaid(BLUR_SIGMA, fx, fy))
            } else {
                // Scale-to-fit keeps the clip's own aspect inside w×h and leaves the rest of the
                // frame empty.
                effects.add(Presentation.createForWidthAndHeight(w, h, Presentation.LAYOUT_SCALE_TO_FIT))
            }
            val media = MediaItem.Builder()
                .setUri(Uri.fromFile(clip.file))
                .apply {
                    // Untrimmed clips get no clipping configuration and play in full.
                    if (clip.isTrimmed) {
                        setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder()
                                .setStartPositionMs(clip.startMs)
                                .apply {
                                    // An end position is only set when it lies before the full
                                    // length; otherwise the clip runs to its natural end.
                                    if (clip.endMs < clip.fullMs)
                                        setEndPositionMs(clip.endMs)
                                }
                                .build()
                        )
                    }
                }
                .build()
            // No audio effects are added, only the video effects built above.
            EditedMediaItem.Builder(media)
                .setEffects(Effects(emptyList(), effects))
                .build()
        }

        // experimentalSetForceAudioTrack: keeps an audio track in the output
        // even if some clips have no audio track.
        return Composition.Builder(
            EditedMediaItemSequence.Builder(items)
                .experimentalSetForceAudioTrack(true)
                .build()
        ).build()
    }

    // Display size read via MediaMetadataRetriever. The stored rotation of
    // the file and `extraRotation` each swap width and height at 90/270°.
    private fun displaySize(file: File, extraRotation: Int = 0): Pair<Int, Int> {
        // The retriever is released in finally even when setDataSource throws, and that exception
        // propagates to the caller.
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file.absolutePath)
            val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull() ?: 1080
            val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull() ?: 1920
            val rot = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            // Two quarter turns cancel out. For example, a file tagged 90° with extraRotation 270
            // keeps w×h, while a quarter turn from only one side swaps to h×w.
            val swap = (rot == 90 || rot == 270) xor (extraRotation == 90 || extraRotation == 270)
            if (swap) h to w else w to h
        } finally {
            r.release()
        }
    }

    /**
     * Always the same cache path, and any earlier file there is deleted first, so each export
     * replaces the previous one.
     */
    fun newCacheFile(context: Context): File =
        File(context.cacheDir, "export.mp4").apply { delete() }

    /** Ist die bereits gespeicherte Fassung vollständig (gleiche Größe, abspielbar)? */
    fun isIntact(context: Context, saved: Saved): Boolean {
        // A null descriptor maps to -1 and any exception returns false at once, so unreachable
        // URIs count as not intact.
        val size = try {
            context.contentResolver.openFileDescriptor(saved.uri, "r")
                ?.use { it.statSize } ?: -1L
        } catch (e: Exception) {
            return false
        }
        // The size must match the recorded size exactly and be positive, so a zero-byte file fails
        // even if zero was recorded.
        if (size != saved.size || size <= 0) return false
        val r = MediaMetadataRetriever()
        return try {
            // Playability check: the file must report a duration above 0 ms. A missing or
            // non-numeric duration counts as 0.
            r.setDataSource(context, saved.uri)
            (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L) > 0
        } catch (e: Exception) {
            false
        } finally {
            r.release()
        }
    }

    // Ordnerablage (SAF): die Cache-Datei wird in eine neue Datei im
    // gewählten Ordner kopiert und danach weggeworfen.
    @Throws(FileNotFoundException::class)
    private fun saveToFolder(
        context: Context, cacheFile: File, folder: String, takeNumber: Int?
    ): Saved {
        // Read before copying, because the finally block deletes the cache file whatever the
        // outcome.
        val size = cacheFile.length()
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // A takeNumber of 3 gives "_Take03", and null adds nothing to the name.
        val take = takeNumber?.let { "_Take%02d".format(it) }.orEmpty()
        val name = "TakeCam_$stamp$take.mp4"
        // createFile reports failure as null rather than throwing, so that case becomes an
        // exception here.
        val uri = FolderStorage.createFile(context, folder, "video/mp4", name)
            ?: throw IllegalStateException("Datei im gewählten Ordner konnte nicht angelegt werden")
        try {
            // A null output stream throws through !! and goes through the same cleanup as a copy
            // error.
            context.contentResolver.openOutputStream(uri)!!.use { out ->
                cacheFile.inputStream().use { it.copyTo(out) }
            }
            // Ordnerdateien kennen kein is_pending – geprüft wird nur
            // per [isIntact].
            if (!isIntact(context, Saved(uri, size)))
                throw IllegalStateException("Exportierte Datei ist unvollständig")
        } catch (e: Exception) {
            // Unvollständige Reste im Ordner aufräumen
            FolderStorage.delete(context, uri)
            throw e
        } finally {
            // Runs on success and on failure, so the cache file never outlives a save attempt.
            cacheFile.delete()
        }
        return Saved(uri, size)
    }

    /** Save the cache file to Movies/TakeCam (or to [folder], if given). */
    fun saveToGallery(
        context: Context, cacheFile: File,
        folder: String? = null, takeNumber: Int? = null
    ): Saved {
        // A folder string routes the save to the SAF path. Without one, the file goes to
        // Movies/TakeCam through MediaStore.
        if (folder != null) return saveToFolder(context, cacheFile, folder, takeNumber)
        val size = cacheFile.length()
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val take = takeNumber?.let { "_Take%02d".format(it) }.orEmpty()
        val name = "TakeCam_$stamp$take.mp4"
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/TakeCam"
            )
            // IS_PENDING 1 keeps the new entry hidden from other apps while the bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("MediaStore-Eintrag konnte nicht angelegt werden")
        try {
            resolver.openOutputStream(uri)!!.use { out ->
                cacheFile.inputStream().use { it.copyTo(out) }
            }
            // The entry is made visible before the integrity check, so a failed check deletes an
            // already visible entry in the catch below.
            resolver.update(
                uri,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                },
                null, null
            )
            // Eigene Nachkontrolle nach dem Kopieren: gleiche Größe, Dauer > 0
            if (!isIntact(context, Saved(uri, size)))
                throw IllegalStateException("Exportierte Datei ist unvollständig")
        } catch (e: Exception) {
            // Unvollständiges Shared-Storage-Objekt aufräumen, sonst bleibt
            // ein kaputter Eintrag in der Galerie zurück
            resolver.delete(uri, null, null)
            throw e
        } finally {
            cacheFile.delete()
        }
        return Saved(uri, size)
    }
}
