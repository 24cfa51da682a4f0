/*
 * Copies each Boolean emitted by the collected flow into the model's photoSeparate field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class PhotoSeparateCollector(private val model: TakeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.photoSeparate = value
    }
}
