/*
 * Unregisters the audio device callback from the AudioManager when the Compose DisposableEffect
 * that returned this object is disposed.
 */
package de.lanrara.takecam

import android.media.AudioDeviceCallback
import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult

class AudioCallbackDisposable(
    private val audioManager: AudioManager,
    private val callback: AudioDeviceCallback,
) : DisposableEffectResult {
    override fun dispose() {
        audioManager.unregisterAudioDeviceCallback(callback)
    }
}
