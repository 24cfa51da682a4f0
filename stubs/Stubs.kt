/*
 * The device the start and the tests run TakeCam on under Robolectric. install() initialises
 * ML Kit, registers the MediaStore and document-tree stand-ins and sets Robolectric's shadows up
 * as a back and a front camera that see [picture] and run at once (with H.264/AAC encoders and
 * the stream-sharing stand-in, so CameraX binds them), an accelerometer, a USB microphone that
 * hears a sine tone (tone()), and the camera, mic and Bluetooth grants. video() makes the videos a
 * run needs (MP4 files the player opens); answerTree() answers the folder picker
 * (OpenDocumentTree) with a folder of the document-tree stand-in.
 */
package de.lanrara.takecam.stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.SeekableMuxerOutput
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder

object Stubs {
    /** The folder the picker hands out: DCIM/TakeCam on the internal storage. */
    const val TREE = "primary:DCIM/TakeCam"
    val tree = DocumentsContract.buildTreeDocumentUri(DocumentsStub.AUTHORITY, TREE)!!

    /** What the cameras see, upright as the phone stands in portrait: a plain grey picture unless a run sets one. */
    lateinit var picture: Bitmap

    fun install() {
        val app = RuntimeEnvironment.getApplication()
        picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // What ML Kit's init provider does as the app starts; Robolectric starts no providers.
        MlKitContext.initializeIfNeeded(app)
        // Each run gets a new Application; the model factory lifecycle keeps statically would hand out the old one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // So would CameraX, with the cameras it found first: it starts anew on this run's device.
        ProcessCameraProvider.shutdown().get()
        Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
        Robolectric.buildContentProvider(DocumentsStub::class.java).create(ProviderInfo().apply {
            authority = DocumentsStub.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }).get().file(TREE).mkdirs()
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
        )
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        // Sensors mounted as on most phones: the back one turned 90°, the front one 270°.
        val facings = listOf(CameraCharacteristics.LENS_FACING_BACK to 90, CameraCharacteristics.LENS_FACING_FRONT to 270)
        facings.forEachIndexed { id, (facing, degrees) ->
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, degrees)
            // 1080p down to QVGA in the HAL formats behind JPEG (BLOB 0x21), PRIVATE (0x22) and YUV_420_888 (0x23).
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            for (format in 0x21..0x23) for ((w, h) in listOf(1920 to 1080, 1440 to 1080, 1280 to 720, 640 to 480, 320 to 240)) {
                sizes.addOutputSize(format, Size(w, h))
            }
            shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            // What CameraX reads to bind, zoom (4x back, 2x front), meter, focus and flash (the back camera's).
            shadowOf(chars).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            shadowOf(chars).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
            shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            shadowOf(chars).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            shadowOf(chars).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, if (id == 0) 4f else 2f)
            shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, id == 0)
            shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
            shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
            shadowOf(chars).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
            shadowOf(chars).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
            shadowOf(chars).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 3, 4))
            cameras.addCamera("$id", chars)
        }
        // Both cameras can run at once, for the dual mode: CameraPairs reports the pair where this is declared.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_CONCURRENT, true)
        // The accelerometer OrientationEventListener reads to follow the phone's turns.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()),
        )
        tone(0.5)
        // The H.264 and AAC encoders CameraX's VideoCapture looks for (the recording itself is RecorderStub's).
        for ((mime, profile) in listOf(MediaFormat.MIMETYPE_VIDEO_AVC to 1, MediaFormat.MIMETYPE_AUDIO_AAC to 2)) {
            val video = mime.startsWith("video")
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stub.$mime").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }).setIsEncoder(true)
                    .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { this.profile = profile; level = if (video) 0x10000 else 0 }))
                    .apply { if (video) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) }
                    .build(),
            ).build())
        }
        DefaultSurfaceProcessor.Factory.setSupplier { StreamSharingStub() }
    }

    /** The microphone hears a 440 Hz sine of [amplitude] (of full scale), in real time. */
    fun tone(amplitude: Double) {
        var t = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) buf[offset + i] = (amplitude * 32767 * sin(2 * PI * 440 * t++ / 44100)).toInt().toShort()
                Thread.sleep(size * 1000L / 44100)
                return size
            }
        })
    }

    /**
     * Makes [file] a video of [ms] milliseconds, [w]×[h] stored at [rotation]°: an MP4 with one
     * H.264 track, a sync sample each second (its bytes a unique id, not a picture: the player runs
     * through it without a decoder), and the frame MediaMetadataRetriever reads each second (an
     * eighth of the size, its colour from the second).
     */
    fun video(file: File, ms: Long, w: Int = 1080, h: Int = 1920, rotation: Int = 0) {
        // Baseline SPS (w×h in macroblocks, cropped to size) and PPS as Annex-B NAL units.
        fun ue(v: Int) = Integer.toBinaryString(v + 1).let { "0".repeat(it.length - 1) + it }
        val (mw, mh) = (w + 15) / 16 to (h + 15) / 16
        val crop = if (mw * 16 == w && mh * 16 == h) "0" else "1" + ue(0) + ue((mw * 16 - w) / 2) + ue(0) + ue((mh * 16 - h) / 2)
        val sps = "0110011101000010110000000001111011" + ue(2) + ue(1) + "0" + ue(mw - 1) + ue(mh - 1) + "11" + crop + "01"
        val nal = { bytes: List<Int> -> byteArrayOf(0, 0, 0, 1) + bytes.map { it.toByte() } }
        val csd = listOf(nal(sps.padEnd((sps.length + 7) / 8 * 8, '0').chunked(8).map { it.toInt(2) }), nal(listOf(0x68, 0xCE, 0x38, 0x80)))
        val id = UUID.randomUUID().toString().toByteArray()
        Mp4Muxer.Builder(SeekableMuxerOutput.of(file.path)).setAttemptStreamableOutputEnabled(false).build().apply {
            addMetadataEntry(Mp4OrientationData(rotation))
            val track = addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(w).setHeight(h).setInitializationData(csd).build())
            val sample = nal(listOf(0x65)) + id // an IDR slice's header, then the id
            for (us in 0 until maxOf(ms * 1000, 1) step 1_000_000) writeSampleData(track, ByteBuffer.wrap(sample), BufferInfo(us, sample.size, C.BUFFER_FLAG_KEY_FRAME))
            // The end of stream at [ms] gives the last sample its length.
            writeSampleData(track, ByteBuffer.allocate(0), BufferInfo(ms * 1000, 0, C.BUFFER_FLAG_END_OF_STREAM))
        }.close()
        val key = VideoRetriever.key(file.readBytes())
        mapOf(
            MediaMetadataRetriever.METADATA_KEY_DURATION to ms,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to w,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to h,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to rotation,
        ).forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(key, k, "$v") }
        for (s in 0..ms / 1000) ShadowMediaMetadataRetriever.addFrame(key, s * 1_000_000,
            Bitmap.createBitmap(w / 8, h / 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40 * s.toInt() % 256, 128, 200)) })
    }

    /** Answers the OpenDocumentTree request [activity] started last with [tree], granted for keeps. */
    fun answerTree(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(tree).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
        ))
    }
}
