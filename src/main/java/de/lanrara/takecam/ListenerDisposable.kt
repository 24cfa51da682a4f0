/*
 * Disables the orientation listener when its Compose DisposableEffect is disposed, which stops its
 * callbacks.
 */
package de.lanrara.takecam

import android.view.OrientationEventListener
import androidx.compose.runtime.DisposableEffectResult

class ListenerDisposable(
    private val listener: OrientationEventListener,
) : DisposableEffectResult {
    override fun dispose() {
        listener.disable()
    }
}
