/*
 * On dispose, unbinds every use case from the provider the state holds at that moment; null skips
 * this.
 */
package de.lanrara.takecam

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ProviderDisposable(
    private val providerState: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        providerState.value?.unbindAll()
    }
}
