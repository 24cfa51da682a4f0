/*
 * Turns each Preferences snapshot into its blur-fill Boolean and passes it on to the wrapped
 * collector.
 */
package de.lanrara.takecam

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BlurFillFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: SettingsStore
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A key that was never set reads as false.
        collector.emit(value[store.blurFillKey] ?: false)
    }
}
