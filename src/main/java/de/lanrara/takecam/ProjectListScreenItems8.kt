package de.lanrara.takecam

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Inhalt eines Listeneintrags: zeichnet die Projektzeile für das Element an index.
class ProjectListScreenItems8(
    private val items: List<*>,
    private val vm: TakeViewModel,
    private val order: MutableState<*>,
    private val listState: LazyListState,
    private val gapPx: Float,
    private val dragKey: MutableState<*>,
    private val dragOffset: MutableFloatState,
    private val renaming: MutableState<*>,
    private val deleting: MutableState<*>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The composer is asked about scope only when the caller left the bits in 6 unset. It
        // records 4 for changed or 2 for same.
        var dirty = if ((changed and 6) == 0) {
            changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            changed
        }
        // If the 0x30 bits are unset, index is checked too and records 32 for changed or 16 for
        // same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when scope and index both come back unchanged.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws ClassCastException unless the element at index is a Summary.
            val summary = items[index] as ProjectRepository.Summary
            // This group key differs from the other list's, so the two item lists keep separate
            // groups.
            composer.startReplaceGroup(87955663)
            sourceInformation(composer, "CN(it)*169@9568L7:ProjectListScreen.kt#oxnkm4")
            // Passes Summary's stability flag, shifted left by 3, combined with the scope bits
            // masked by 0xe.
            projectListRow(
                scope, vm, order, listState, gapPx, dragKey, dragOffset,
                renaming, deleting, summary, composer,
                (ProjectRepository.Summary.`$stable` shl 3) or (dirty and 0xe),
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            // Ends here so skipToGroupEnd runs only when the body was skipped.
            return
        }
        composer.skipToGroupEnd()
    }
}
