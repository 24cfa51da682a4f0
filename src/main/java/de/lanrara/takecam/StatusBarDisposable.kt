/*
 * When disposed, shows the status bars again through the insets controller; a null controller
 * makes this a no-op.
 */
package de.lanrara.takecam

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class StatusBarDisposable(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.statusBars())
    }
}
