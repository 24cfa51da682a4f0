package de.lanrara.takecam

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class WindowBrightnessDisposable(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.let {
            val p = it.attributes
            // Dropping the brightness override takes effect when the attributes are reassigned.
            p.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            it.attributes = p
        }
    }
}
