/*
 * Copies each Boolean emitted by the collected flow into the model's previewOnDelete field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class PreviewOnDeleteCollector(private val model: TakeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.previewOnDelete = value
    }
}
