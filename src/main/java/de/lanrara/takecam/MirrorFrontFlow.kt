/*
 * Maps each preferences snapshot from the source flow to the mirror-front setting, emitting one
 * Boolean per snapshot.
 */
package de.lanrara.takecam

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MirrorFrontFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An unset key emits false.
        source.collect { preferences -> collector.emit(preferences[store.mirrorFrontKey] ?: false) }
    }
}
