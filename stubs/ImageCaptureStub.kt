/*
 * Stands in for CameraX's ImageCapture.takePicture to a file, stream or MediaStore entry under
 * Robolectric, where no frame arrives, bound or not: the photo is Stubs.picture turned upright for
 * the target rotation (the back camera's way, the front one's the other way) and mirrored as the
 * metadata says, saved as a JPEG; the callback hears onImageSaved, or onError (ERROR_FILE_IO)
 * where the target can't be written.
 */
package de.lanrara.takecam.stubs

import android.net.Uri
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.awt.image.BufferedImage
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** A UseCase, so AnalysisFrames' child. */
@Implements(ImageCapture::class)
class ImageCaptureStub : AnalysisFrames() {
    @RealObject private lateinit var real: ImageCapture

    @Implementation
    fun takePicture(o: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val p = Stubs.picture
        val (w, h) = p.width to p.height
        // Quarter turns counter-clockwise: a phone turned that way sees the scene so.
        val front = real.camera?.cameraInfo?.lensFacing == CameraSelector.LENS_FACING_FRONT
        val k = (if (front) -real.targetRotation else real.targetRotation).mod(4)
        val jpeg = BufferedImage(if (k % 2 == 0) w else h, if (k % 2 == 0) h else w, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val (tx, ty) = when (k) { 1 -> y to w - 1 - x; 2 -> w - 1 - x to h - 1 - y; 3 -> h - 1 - y to x; else -> x to y }
            jpeg.setRGB(if (o.metadata.isReversedHorizontal) jpeg.width - 1 - tx else tx, ty, p.getPixel(x, y))
        }
        var uri: Uri? = null
        val cr = o.contentResolver
        try {
            val stream = o.outputStream ?: o.file?.also { uri = Uri.fromFile(it) }?.outputStream()
                ?: cr!!.openOutputStream(cr.insert(o.saveCollection!!, o.contentValues)!!.also { uri = it })!!
            ImageIO.write(jpeg, "jpg", stream)
            if (o.outputStream == null) stream.close() else stream.flush()
        } catch (e: Exception) {
            if (cr != null) uri?.let { cr.delete(it, null, null) }
            return executor.execute { callback.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, "Photo not saved", e)) }
        }
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(uri)) }
    }
}
