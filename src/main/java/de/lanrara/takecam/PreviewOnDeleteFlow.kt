package de.lanrara.takecam

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * @param flow The preferences flow being mapped.
 * @param store The [SettingsStore] providing the preview-on-delete key.
 */
internal class PreviewOnDeleteFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Boolean> {
    /**
     * Each collect starts a fresh collection of the source and emits one preview-on-delete flag
     * per preferences snapshot.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            PreviewOnDeleteFlowCollector(
                collector = collector,
                store = store
            )
        )
    }
}
