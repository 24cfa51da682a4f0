/*
 * Copies each Boolean emitted by the collected flow into the model's singleSeparate field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class SingleSeparateCollector(private val model: TakeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.singleSeparate = value
    }
}
