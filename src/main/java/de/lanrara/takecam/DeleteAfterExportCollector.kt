/*
 * Copies each Boolean emitted by the collected flow into the model's deleteAfterExport field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class DeleteAfterExportCollector(private val model: TakeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.deleteAfterExport = value
    }
}
