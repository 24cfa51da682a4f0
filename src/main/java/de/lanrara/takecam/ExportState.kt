/*
 * Export states: idle, running with a progress value, saving, done or failed.
 */
package de.lanrara.takecam

sealed interface ExportState {
    data object None : ExportState
    data class Running(val progress: Float) : ExportState
    data object Saving : ExportState
    data object Done : ExportState
    data object Failed : ExportState
}
