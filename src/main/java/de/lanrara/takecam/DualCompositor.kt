package de.lanrara.takecam

import androidx.camera.core.CameraSelector
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.lifecycle.LifecycleOwner

private const val TAG = "TakeCamDualGL"

fun bindDualGl(
    provider: ProcessCameraProvider,
    owner: LifecycleOwner,
    preview: Preview,
    videoCapture: VideoCapture<Recorder>,
    compositor: DualCompositor,
    frontFull: Boolean,
    rotation: Int,
): ConcurrentCamera {
    // Concurrent binding needs a front and back camera pair and throws otherwise.
    if (!hasFrontBackPair(provider)) {
        throw UnsupportedOperationException("Dual nicht unterstützt")
    }

    // The full-frame camera feeds both preview and recording through the compositor effect.
    val previewVideoGroup = UseCaseGroup.Builder()
        .addUseCase(preview)
        .addUseCase(videoCapture)
        .addEffect(compositor.effect)                 // Compositor als Effekt
        .build()

    val overlayGroup = UseCaseGroup.Builder()
        .addUseCase(compositor.createOverlayPreview(rotation)) // respektiert Rotation
        .build()

    // The two selectors always differ: frontFull puts the front camera full-frame and the back
    // camera in the overlay.
    val bgSelector = if (frontFull) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
    val ovSelector = if (frontFull) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA

    // Both cameras share one lifecycle owner, so they start and stop together.
    return provider.bindToLifecycle(
        listOf(
            ConcurrentCamera.SingleCameraConfig(bgSelector, previewVideoGroup, owner),
            ConcurrentCamera.SingleCameraConfig(ovSelector, overlayGroup, owner)
        )
    )
}
