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
class ProjectListScreenItems4(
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
        // When the bits in 6 are unset, the caller gave no change state for scope. The composer is
        // asked and records 4 for changed or 2 for same.
        var dirty = if ((changed and 6) == 0) {
            changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            changed
        }
        // The same applies to index in the 0x30 bits, which record 32 for changed or 16 for same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless scope and index are both reported unchanged. Otherwise
        // skipToGroupEnd keeps the previous row.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws ClassCastException if items holds anything other than a Summary.
            val summary = items[index] as ProjectRepository.Summary
            // Every startReplaceGroup here needs its matching endReplaceGroup before returning.
            composer.startReplaceGroup(1460809062)
            sourceInformation(composer, "CN(it)*165@9318L7:ProjectListScreen.kt#oxnkm4")
            // The last argument combines Summary's stability flag, shifted left by 3, with the
            // scope change bits from dirty.
            projectListRow(
                scope, vm, order, listState, gapPx, dragKey, dragOffset,
                renaming, deleting, summary, composer,
                (ProjectRepository.Summary.`$stable` shl 3) or (dirty and 0xe),
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            // The return is required, because skipToGroupEnd may only run on the skipped path.
            return
        }
        composer.skipToGroupEnd()
    }
}
