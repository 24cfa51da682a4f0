/*
 * Pans the selfie overlay. Each drag offset is divided by the range size in pixels and added to a
 * normalized position, which is kept within 0 to 1 on each axis.
 */
package de.lanrara.takecam

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

class SelfiePanDragHandler(
    private val density: Density,
    private val rangeX: Dp,
    private val rangeY: Dp,
    private val selfieX: MutableState<Float>,
    private val selfieY: MutableState<Float>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Ranges under one pixel are raised to 1, which avoids division by zero. With a 200px
        // range, a 50px drag shifts the position by 0.25.
        val rangeXPx = with(density) { rangeX.toPx() }.coerceAtLeast(1f)
        val rangeYPx = with(density) { rangeY.toPx() }.coerceAtLeast(1f)
        detectDragGestures { change, drag ->
            change.consume()
            selfieX.value = (selfieX.value + drag.x / rangeXPx).coerceIn(0f, 1f)
            selfieY.value = (selfieY.value + drag.y / rangeYPx).coerceIn(0f, 1f)
        }
    }
}
