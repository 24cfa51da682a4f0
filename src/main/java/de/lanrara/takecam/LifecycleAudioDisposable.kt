/*
 * On dispose, removes the observer from the owner's lifecycle, then calls AudioInput.release with
 * the stored context.
 */
package de.lanrara.takecam

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleAudioDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        AudioInput.release(context)
    }
}
