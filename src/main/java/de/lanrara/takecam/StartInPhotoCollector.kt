/*
 * Copies each Boolean emitted by the collected flow into the model's startInPhoto field.
 */
package de.lanrara.takecam

import kotlinx.coroutines.flow.FlowCollector

class StartInPhotoCollector(private val model: TakeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.startInPhoto = value
    }
}
