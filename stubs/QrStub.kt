/*
 * Stands in for the camera's frames to ImageAnalysis and for ML Kit's barcode scanner under
 * Robolectric. While the camera has an ImageAnalysis attached (onSessionStart to onSessionStop),
 * every 200 ms its analyzer gets Stubs.picture as a YUV_420_888 frame at 0° on its executor, the
 * next one only once the last is closed, as in CameraX. The scanner reads QR codes with ZXing.
 */
package de.lanrara.takecam.stubs

import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.MobileVisionBase
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** The camera attaches use cases with onSessionStart and detaches them with onSessionStop. */
@Implements(UseCase::class)
open class AnalysisFrames {
    @RealObject private lateinit var real: UseCase
    @Volatile private var session: Any? = null

    @Implementation
    fun onSessionStart() {
        reflector(Real::class.java, real).onSessionStart()
        if (real !is ImageAnalysis) return
        val me = Any().also { session = it }
        val busy = AtomicBoolean()
        thread(isDaemon = true) {
            while (session === me) {
                val analyzer = getField<ImageAnalysis.Analyzer?>(real, "mSubscribedAnalyzer")
                if (analyzer != null && busy.compareAndSet(false, true)) {
                    val frame = Class.forName("androidx.camera.core.AndroidImageProxy").declaredConstructors[0]
                        .apply { isAccessible = true }.newInstance(Frame { busy.set(false) }) as ImageProxy
                    getField<Executor>(real, "mSubscribedAnalyzerExecutor").execute { analyzer.analyze(frame) }
                }
                Thread.sleep(200)
            }
        }
    }

    @Implementation
    fun onSessionStop() {
        reflector(Real::class.java, real).onSessionStop()
        session = null
    }

    @ForType(UseCase::class)
    interface Real {
        @Direct fun onSessionStart()
        @Direct fun onSessionStop()
    }
}

/** Stubs.picture as the camera's ImageReader gives it: luminance, grey chroma; [closed] hears close(). */
private class Frame(private val closed: () -> Unit) : Image() {
    private val p = Stubs.picture
    private val stamp = System.nanoTime()
    private val luma = IntArray(p.width * p.height).also { p.getPixels(it, 0, p.width, 0, 0, p.width, p.height) }.let { px ->
        ByteArray(px.size) { ((77 * (px[it] shr 16 and 255) + 150 * (px[it] shr 8 and 255) + 29 * (px[it] and 255)) shr 8).toByte() }
    }
    private val grey = ByteArray(p.width * p.height / 4) { -128 }
    private val all = arrayOf(plane(p.width, luma), plane(p.width / 2, grey), plane(p.width / 2, grey))

    private fun plane(stride: Int, bytes: ByteArray) = object : Plane() {
        private val b = ByteBuffer.wrap(bytes)
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer() = b
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = p.width
    override fun getHeight() = p.height
    override fun getTimestamp() = stamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = all
    override fun close() = closed()
}

/**
 * BarcodeScanning.getClient's scanner hands process() on to here (Robolectric fails to instrument
 * its own class). The barcodes found carry only their rawValue.
 */
@Implements(MobileVisionBase::class)
class QrScanner {
    @Implementation
    fun processBase(image: InputImage): Task<List<Barcode>> {
        val y = image.planes!![0]
        val bitmap = BinaryBitmap(HybridBinarizer(
            PlanarYUVLuminanceSource(y.buffer.array(), y.rowStride, image.height, 0, 0, image.width, image.height, false)))
        val codes = try { QRCodeMultiReader().decodeMultiple(bitmap).toList() } catch (e: NotFoundException) { emptyList() }
        return Tasks.forResult(codes.map { code ->
            Barcode(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ ->
                code.text.takeIf { m.name == "getRawValue" }
            } as BarcodeSource)
        })
    }
}
