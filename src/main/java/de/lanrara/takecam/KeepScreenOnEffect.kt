/*
 * Works as a DisposableEffect result: when the effect is disposed, it clears the window's
 * keep-screen-on flag.
 */
package de.lanrara.takecam

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnEffect(private val window: Window) : DisposableEffectResult {
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
