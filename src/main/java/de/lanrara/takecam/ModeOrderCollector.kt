/*
 * Copies each list of integers emitted by the flow into the model's modeOrder.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class ModeOrderCollector(private val model: TakeViewModel) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        model.modeOrder = value
    }
}
