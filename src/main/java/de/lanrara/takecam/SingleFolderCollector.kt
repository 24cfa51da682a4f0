/*
 * Pulls the single-folder setting out of each preferences snapshot for a downstream collector, and
 * stores folder values on the view model.
 */
package de.lanrara.takecam

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SingleFolderCollector(
    private val collector: FlowCollector<String?>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key forwards null, and every snapshot is forwarded, including repeats.
        collector.emit(value[store.singleFolderKey])
    }
}

class SingleFolderModelCollector(private val model: TakeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emission overwrites the previous value, so the last one wins.
        model.singleFolder = value
    }
}
