/*
 * The device the start and the tests run TakeCam on under Robolectric. install() initialises
 * ML Kit, registers the MediaStore and document-tree stand-ins and sets Robolectric's shadows up
 * as a back and a front camera, a USB microphone that hears a sine tone (tone()), and the camera,
 * mic and Bluetooth grants. video() makes the videos a run needs; answerTree() answers the
 * folder picker (OpenDocumentTree) with a folder of the document-tree stand-in.
 */
package de.lanrara.takecam.stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Size
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.StreamConfigurationMapBuilder

object Stubs {
    /** The folder the picker hands out: DCIM/TakeCam on the internal storage. */
    const val TREE = "primary:DCIM/TakeCam"
    val tree = DocumentsContract.buildTreeDocumentUri(DocumentsStub.AUTHORITY, TREE)!!

    fun install() {
        val app = RuntimeEnvironment.getApplication()
        // What ML Kit's init provider does as the app starts; Robolectric starts no providers.
        MlKitContext.initializeIfNeeded(app)
        // Each run gets a new Application; the model factory lifecycle keeps statically would hand out the old one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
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
            // 1920×1080 in the HAL formats behind JPEG (BLOB 0x21), PRIVATE (0x22) and YUV_420_888 (0x23).
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            for (format in 0x21..0x23) sizes.addOutputSize(format, Size(1920, 1080))
            shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            cameras.addCamera("$id", chars)
        }
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()),
        )
        tone(0.5)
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
     * Makes [file] a video of [ms] milliseconds, [w]×[h] stored at [rotation]°, with a frame each
     * second (an eighth of the size, its colour from the second).
     */
    fun video(file: File, ms: Long, w: Int = 1080, h: Int = 1920, rotation: Int = 0) {
        file.writeText("TakeCam stand-in video ${UUID.randomUUID()}")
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
