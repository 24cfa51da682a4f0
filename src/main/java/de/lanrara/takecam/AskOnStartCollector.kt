/*
 * Copies each Boolean emitted by the collected flow into the model's askOnStart field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class AskOnStartCollector(private val model: TakeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.askOnStart = value
    }
}
