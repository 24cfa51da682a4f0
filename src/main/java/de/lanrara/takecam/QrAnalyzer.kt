package de.lanrara.takecam

import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Liest QR-Codes aus dem Kamerabild (ML Kit) und meldet die erste Web-Adresse
 * (http/https) zurück. Bildanalyse höchstens alle 250 ms.
 */
class QrAnalyzer(private val onLink: (String) -> Unit) : ImageAnalysis.Analyzer {

    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )

    /**
     * Elapsed-realtime time of the last frame sent to the scanner; starting at 0 lets the first
     * frame through.
     */
    private var last = 0L

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(image: ImageProxy) {
        val now = SystemClock.elapsedRealtime()
        val media = image.image
        // Dropped frames must be closed here because nothing else releases them. For example, a
        // frame 100 ms after the last accepted one is closed and skipped.
        if (now - last < 250 || media == null) {
            image.close()
            return
        }
        last = now
        scanner.process(InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees))
            .addOnSuccessListener { codes ->
                codes.mapNotNull { it.rawValue }
                    .map { it.trim() }
                    .firstOrNull { it.startsWith("http://", true) || it.startsWith("https://", true) }
                    ?.let(onLink)
            }
            .addOnCompleteListener { image.close() }
    }

    /**
     * Releases the ML Kit scanner held by this analyzer.
     */
    fun close() = scanner.close()
}
