/*
 * Turns each Preferences snapshot into its preview-on-delete Boolean and passes it on to the
 * wrapped collector.
 */
package de.lanrara.takecam

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PreviewOnDeleteFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: SettingsStore
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A key that was never set reads as true, so this setting starts out on.
        collector.emit(value[store.previewOnDeleteKey] ?: true)
    }
}
