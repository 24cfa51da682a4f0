package de.lanrara.takecam

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreSpecialInlinedMap9Collector(
    private val collector: FlowCollector<Boolean>,
    private val store: SettingsStore
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing entry yields true, so preview-on-delete is on until stored otherwise.
        val v: Boolean = value[store.previewOnDeleteKey] ?: true
        return collector.emit(v)
    }
}
