/*
 * When disposed, detaches the observer from the camera's zoom state LiveData; a null camera skips
 * this.
 */
package de.lanrara.takecam

import androidx.camera.core.Camera
import androidx.camera.core.ZoomState
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

class ZoomObserverDisposable(
    private val camera: Camera?,
    private val observer: Observer<ZoomState>,
) : DisposableEffectResult {
    override fun dispose() {
        camera?.cameraInfo?.zoomState?.removeObserver(observer)
    }
}
