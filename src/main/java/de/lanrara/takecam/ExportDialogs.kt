/*
 * Shows one dialog for the view model's exportState and nothing while it is None. Title, body and
 * buttons are all picked from that state, plus exportedProjectId, which decides whether deletion
 * is offered. Every button calls back into the view model: closeExport cancels any running job and
 * resets the state, and deleteExportedTakes clears the takes and then closes.
 */
package de.lanrara.takecam

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Dialogs of an export: progress, saving, done and failed. Each closes with its button; closing
 * a running export stops it. After a project export with deleteAfterExport the done dialog offers
 * to delete the project's takes.
 */
@Composable
fun ExportDialogs(vm: TakeViewModel) {
    val state = vm.exportState
    if (state == ExportState.None) return
    // Both busy states show Cancel instead of OK, because closeExport also cancels the export job.
    val busy = state is ExportState.Running || state == ExportState.Saving
    // exportedProjectId is set only by a whole-project export with deleteAfterExport on. It is
    // reset to null when the next export starts.
    val offerDelete = state == ExportState.Done && vm.exportedProjectId != null
    IconDialog(
        title = stringResource(
            when (state) {
                is ExportState.Running -> R.string.export_running
                ExportState.Saving -> R.string.export_saving
                ExportState.Done -> R.string.export_done_title
                else -> R.string.export_failed_title
            }
        ),
        content = {
            when {
                // progress is a fraction; render divides the Transformer's percentage by 100, so
                // 45 becomes 0.45.
                state is ExportState.Running -> LinearProgressIndicator(progress = { state.progress })
                // Saving reports no progress, so the bar is indeterminate.
                state == ExportState.Saving -> LinearProgressIndicator()
                state == ExportState.Failed -> Text(stringResource(R.string.export_failed_text))
                offerDelete -> Text(stringResource(R.string.export_done_delete_text))
            }
        },
        buttons = {
            if (busy || offerDelete) {
                // With deletion offered, Cancel closes the dialog and keeps the takes.
                EditActionButton(R.drawable.ic_close, R.string.cancel, true, false) { vm.closeExport() }
            } else {
                EditActionButton(R.drawable.ic_check, R.string.ok, true, false) { vm.closeExport() }
            }
            if (offerDelete) {
                EditActionButton(R.drawable.ic_delete, R.string.delete, true, false) { vm.deleteExportedTakes() }
            }
        },
    )
}
