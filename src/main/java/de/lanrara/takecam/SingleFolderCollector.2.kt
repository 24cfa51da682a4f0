package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted string overwrites singleFolder, empty strings included, without checks.
 */
private class SingleFolderCollector(private val model: TakeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.singleFolder = value
    }
}
