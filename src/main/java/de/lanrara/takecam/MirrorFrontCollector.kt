/*
 * Copies each Boolean emitted by the collected flow into the model's mirrorFront field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class MirrorFrontCollector(private val model: TakeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.mirrorFront = value
    }
}
