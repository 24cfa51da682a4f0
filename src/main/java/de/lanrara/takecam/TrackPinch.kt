package de.lanrara.takecam

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Liest einen Pinch (≥2 Finger): meldet das Abstands-Verhältnis seit dem
 *  letzten Event an [onPinchNow] und konsumiert die Ereignisse. Endet, sobald
 *  kein Finger mehr gedrückt ist. */
suspend fun AwaitPointerEventScope.trackPinch(onPinchNow: State<(Float) -> Unit>) {
    // The Initial pass without requireUnconsumed sees touches before child handlers do, even
    // already consumed ones.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var last = 0f
    do {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val down = event.changes.filter { it.pressed }
        if (down.size >= 2) {
            val dist = (down[0].position - down[1].position).getDistance()
            // Ratio to the previous event, e.g. 100px to 110px reports 1.1; the first two-finger
            // event only seeds last.
            if (last > 0f && dist > 0f) onPinchNow.value(dist / last)
            last = dist
            event.changes.forEach { it.consume() }
        } else {
            last = 0f
        }
    } while (event.changes.any { it.pressed })
}
