/*
 * Copies each MicChoice emitted by the collected flow into the model's mic field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class MicCollector(private val model: TakeViewModel) : FlowCollector<MicChoice> {
    override suspend fun emit(value: MicChoice) {
        model.mic = value
    }
}
