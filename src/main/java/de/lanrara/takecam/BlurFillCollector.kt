/*
 * Copies each Boolean emitted by the collected flow into the model's blurFill field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class BlurFillCollector(private val model: TakeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.blurFill = value
    }
}
