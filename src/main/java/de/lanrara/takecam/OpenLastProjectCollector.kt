/*
 * Copies each Boolean emitted by the collected flow into the model's openLastProject field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class OpenLastProjectCollector(private val model: TakeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.openLastProject = value
    }
}
