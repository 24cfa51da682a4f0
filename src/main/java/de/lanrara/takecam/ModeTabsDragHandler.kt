/*
 * Turns horizontal drags on the mode tabs into mode switches. Each drag delta is added to a shared
 * float state. Once the total passes 40px in either direction, the neighbouring entry of modes is
 * picked and its first value goes to selectMode. The total is zeroed at drag start, end and
 * cancel, and after each switch.
 */
package de.lanrara.takecam

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ModeTabsDragHandler(
    private val drag: MutableFloatState,
    private val currentIndex: Int,
    private val modes: List<Triple<Int, Int, Int>>,
    private val vm: TakeViewModel,
    private val dualMode: MutableState<Boolean>,
    private val selfieMode: MutableState<Boolean>,
    private val useFront: MutableState<Boolean>,
    private val frontBeforeSelfie: MutableState<Boolean>,
    private val photoMode: MutableState<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = {
                drag.floatValue = 0f
            },
            onDragEnd = { drag.floatValue = 0f },
            onDragCancel = { drag.floatValue = 0f },
        ) { change, dx ->
            change.consume()
            drag.floatValue += dx
            // A horizontal swipe past 40px switches to the neighbouring mode tab.
            val targetIndex = when {
                // Leftward travel is negative, so a left swipe moves to the next index: a total of
                // -45 with currentIndex 1 targets 2.
                drag.floatValue < -40f -> currentIndex + 1
                drag.floatValue > 40f -> currentIndex - 1
                else -> currentIndex
            }
            // Swipes beyond the first or last tab switch nothing, and the total keeps growing
            // until the drag ends.
            if (targetIndex != currentIndex && targetIndex in modes.indices) {
                drag.floatValue = 0f
                val targetMode = modes[targetIndex].first
                selectMode(
                    vm,
                    dualMode,
                    selfieMode,
                    useFront,
                    frontBeforeSelfie,
                    photoMode,
                    targetMode,
                )
            }
        }
    }
}
