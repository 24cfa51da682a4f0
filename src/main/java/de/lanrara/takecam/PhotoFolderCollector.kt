/*
 * Copies each String emitted by the collected flow into the model's photoFolder field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class PhotoFolderCollector(private val model: TakeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.photoFolder = value
    }
}
