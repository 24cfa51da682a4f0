/*
 * Adds one to a Compose int state for every batch of audio devices added or removed, so anything
 * reading that state sees a change whenever devices change.
 */
package de.lanrara.takecam

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import androidx.compose.runtime.MutableIntState

class MicDeviceCallback(private val micTick: MutableIntState) : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
        micTick.intValue = micTick.intValue + 1
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
        micTick.intValue = micTick.intValue + 1
    }
}
