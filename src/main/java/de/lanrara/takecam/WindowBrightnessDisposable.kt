package de.lanrara.takecam

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class WindowBrightnessDisposable(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.let {
            val p = it.attributes
            // -1 drops the brightness override; reassigning attributes applies the change.
            p.screenBrightness = -1f
            it.attributes = p
        }
    }
}
