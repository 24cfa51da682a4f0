/*
 * Feeds each orientation reading, with the current value, through rotationFor and stores the
 * result in a Compose int state.
 */
package de.lanrara.takecam

import android.content.Context
import android.view.OrientationEventListener
import androidx.compose.runtime.MutableIntState

class DeviceRotationListener(
    context: Context,
    private val deviceRotation: MutableIntState,
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        // Unknown readings leave the last stored rotation unchanged.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
        val quantized = rotationFor(orientation, deviceRotation.intValue)
        if (quantized != deviceRotation.intValue) {
            deviceRotation.intValue = quantized
        }
    }
}
