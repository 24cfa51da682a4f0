/*
 * Watches each gesture on the camera preview in the Initial pass and never consumes its events, so
 * other handlers still receive them. The loop runs until every pointer is lifted. Each event with
 * two or more pointers down is applied as a zoom factor from calculateZoom.
 */
package de.lanrara.takecam

import androidx.camera.core.Camera
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PreviewZoomHandler(
    private val lensMarks: List<Float>,
    private val selfieMode: MutableState<Boolean>,
    private val selfieSize: MutableState<Float>,
    private val cameraState: MutableState<Camera?>,
    private val useFront: MutableState<Boolean>,
) : PointerInputEventHandler {

    // Two-finger pinch resizes the selfie overlay in selfie mode, otherwise it zooms the camera.
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            var started = false
            var baseZoom = 0f
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val pressed = event.changes.count { it.pressed }
                when {
                    // The size scales multiplicatively within 0.3 to 1.0: 0.8 under a 1.5x pinch
                    // gives 1.2, which is clamped to 1.0.
                    pressed >= 2 && selfieMode.value -> {
                        selfieSize.value = (selfieSize.value * event.calculateZoom())
                            .coerceIn(0.3f, 1.0f)
                    }

                    pressed >= 2 -> {
                        val cameraValue = cameraState.value
                        val zoomState = cameraValue?.cameraInfo?.zoomState?.value
                        if (cameraValue != null && zoomState != null) {
                            // The ratio is read from the camera only once per pinch. After that it
                            // is compounded locally by each event's factor.
                            if (!started) {
                                started = true
                                baseZoom = zoomState.zoomRatio
                            }
                            // The front camera is capped at 2x: a maximum of 8 becomes 2, while a
                            // maximum of 1.5 stays 1.5.
                            val maxZoom =
                                if (useFront.value) zoomState.maxZoomRatio.coerceAtMost(2f)
                                else zoomState.maxZoomRatio
                            baseZoom = (baseZoom * event.calculateZoom())
                                .coerceIn(zoomState.minZoomRatio, maxZoom)
                            // Lens marks at or above the ceiling are left out of snapping.
                            cameraValue.cameraControl.setZoomRatio(
                                snapZoom(baseZoom, lensMarks.filter { it < maxZoom })
                            )
                        }
                    }

                    else -> {
                        // When fewer than two pointers are down, the seed is reset, so a later
                        // pinch in the same gesture reads the camera's zoom again.
                        started = false
                    }
                }
            } while (event.changes.any { it.pressed })
        }
    }
}
