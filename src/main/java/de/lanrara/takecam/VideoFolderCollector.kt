/*
 * Copies each String emitted by the collected flow into the model's videoFolder field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class VideoFolderCollector(private val model: TakeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.videoFolder = value
    }
}
