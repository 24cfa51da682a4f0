/*
 * Captures one JPEG with CameraX, applying the given rotation and optional horizontal mirroring,
 * and reports success or failure through vm.showMessage. With a folder, FolderStorage creates the
 * file first and its output stream is opened before capture. The save callbacks then close that
 * stream and delete the file on error. Without a folder, the image goes into the shared MediaStore
 * collection under Pictures/TakeCam.
 */
package de.lanrara.takecam

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Returns before the photo is saved; the outcome arrives later in a callback on the main thread.
 */
fun takePhoto(
    context: Context,
    imageCapture: ImageCapture,
    rotation: Int,
    mirror: Boolean,
    folder: String?,
    vm: TakeViewModel,
) {
    // Must be set before takePicture so the saved image matches the current device orientation.
    imageCapture.targetRotation = rotation
    // Locale.US keeps the timestamp digits ASCII on any device locale.
    val baseName = "TakeCam_" +
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    // Spiegeln: das fertige JPEG wird zum Speichern optional
    // horizontal gespiegelt.
    val metadata = ImageCapture.Metadata().apply {
        isReversedHorizontal = mirror
    }

    if (folder != null) {
        // Zielordner: Datei direkt im ausgewählten Ordner anlegen
        // und über CameraX' OutputStream-Variante hineinschreiben.
        val created = FolderStorage.createFile(context, folder, "image/jpeg", "$baseName.jpg")
        // A var because runCatching's lambda assigns it; the callbacks also need it to close the
        // stream.
        var stream: java.io.OutputStream? = null
        // Capture only proceeds if the file was created, opening did not throw, and a non-null
        // stream came back; otherwise nothing is captured.
        val options = if (created != null &&
            runCatching { stream = context.contentResolver.openOutputStream(created) }.isSuccess &&
            stream != null
        ) {
            ImageCapture.OutputFileOptions.Builder(stream!!)
                .setMetadata(metadata).build()
        } else {
            // Anlegen oder Öffnen der Datei im gewählten Ordner fehlgeschlagen
            if (created != null) FolderStorage.delete(context, created)
            vm.showMessage(R.string.photo_failed)
            return
        }
        imageCapture.takePicture(
            options,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    // The stream was opened here, so it is closed here on both outcomes; a failing
                    // close is ignored.
                    runCatching { stream?.close() }
                    vm.showMessage(R.string.photo_saved)
                }
                override fun onError(exception: ImageCaptureException) {
                    Log.e("TakeCam", "Foto fehlgeschlagen", exception)
                    runCatching { stream?.close() }
                    // Deletes the empty or partly written file.
                    if (created != null) FolderStorage.delete(context, created)
                    vm.showMessage(R.string.photo_failed)
                }
            },
        )
    } else {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, baseName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is a MediaStore column from API 29 on.
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/TakeCam",
            )
        }
        val options = ImageCapture.OutputFileOptions.Builder(
            context.contentResolver,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values,
        ).setMetadata(metadata).build()
        imageCapture.takePicture(
            options,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    vm.showMessage(R.string.photo_saved)
                }
                override fun onError(exception: ImageCaptureException) {
                    Log.e("TakeCam", "Foto fehlgeschlagen", exception)
                    vm.showMessage(R.string.photo_failed)
                }
            },
        )
    }
}
