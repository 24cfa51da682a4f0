/*
 * Tracks a vertical drag on one mode and steps that mode through the view model's order. Two
 * shared Compose states carry the dragged mode and its leftover offset. Start sets the mode, end
 * or cancel clears it, and both reset the offset.
 */
package de.lanrara.takecam

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler that reorders a mode by vertical dragging,
 * moving it one slot for every row height dragged past half a row.
 */
class ModeDragHandler(
    private val mode: Int,
    private val dragModeState: MutableState<Int?>,
    private val dragOffsetState: MutableFloatState,
    private val vm: TakeViewModel,
    private val rowPx: Float
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { _: Offset ->
                dragModeState.value = mode
                dragOffsetState.floatValue = 0f
            },
            onDragEnd = {
                dragModeState.value = null
                dragOffsetState.floatValue = 0f
            },
            onDragCancel = {
                dragModeState.value = null
                dragOffsetState.floatValue = 0f
            },
            onDrag = { change: PointerInputChange, dragAmount: Offset ->
                change.consume()
                dragOffsetState.floatValue = dragOffsetState.floatValue + dragAmount.y
                while (true) {
                    // The index is read again on each pass, so the bounds checks use the order
                    // after any earlier move.
                    val idx = vm.modeOrder.indexOf(mode)
                    // Crossing half a row moves the mode one slot down. The loop repeats for fast
                    // drags: with rowPx 100 and offset 260, it moves three times, leaving an
                    // offset of -40.
                    if (dragOffsetState.floatValue > rowPx / 2f && idx < vm.modeOrder.lastIndex) {
                        vm.moveMode(mode,1)
                        // Subtracting a row keeps the offset relative to the new slot, so it stays
                        // near zero unless the mode is at an end.
                        dragOffsetState.floatValue = dragOffsetState.floatValue - rowPx
                    } else if (dragOffsetState.floatValue < -rowPx / 2f && idx > 0) {
                        // This mirrors the downward case, and the mode never moves above the first
                        // slot.
                        vm.moveMode(mode,-1)
                        dragOffsetState.floatValue = dragOffsetState.floatValue + rowPx
                    } else break
                }
            }
        )
    }
}
