/*
 * On dispose, asks whichever compositor the state holds at that moment to release; null does
 * nothing.
 */
package de.lanrara.takecam

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class DualCompositorDisposable(
    private val dualGl: State<DualCompositor?>,
) : DisposableEffectResult {
    override fun dispose() {
        dualGl.value?.release()
    }
}
