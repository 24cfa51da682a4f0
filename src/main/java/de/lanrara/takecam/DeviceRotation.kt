package de.lanrara.takecam

import android.view.Surface
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.abs

/** Geräte-Drehung als Surface.ROTATION_*; die Kameraseite lässt DeviceRotationListener sie nachführen. */
val deviceRotation = mutableIntStateOf(Surface.ROTATION_0)

/**
 * Maps an OrientationEventListener angle to Surface.ROTATION_* (45..134° gives ROTATION_270,
 * 135..224° ROTATION_180, 225..314° ROTATION_90, else ROTATION_0). [currentRotation] is kept while
 * the angle stays within 60° of its centre, so angles near a boundary don't flip it back and forth.
 */
fun rotationFor(orientationDegrees: Int, currentRotation: Int): Int {
    val centre = (4 - currentRotation) % 4 * 90
    if (abs((orientationDegrees - centre).mod(360) - 180) >= 120) return currentRotation
    return (4 - (orientationDegrees + 45) / 90 % 4) % 4
}

/** Dreht das Element gegen die Geräte-Drehung, damit es aufrecht bleibt. */
fun Modifier.upright(): Modifier = graphicsLayer { rotationZ = deviceRotation.intValue * 90f }
