package de.lanrara.takecam

import androidx.compose.runtime.MutableState

/**
 * Switches the camera page to [mode], numbered as in DEFAULT_MODE_ORDER: 0 photo, 1 video,
 * 2 selfie, 3 dual. Entering selfie remembers the camera in use in [frontBeforeSelfie] and turns
 * to the front camera; leaving selfie turns back to the remembered one.
 */
fun selectMode(
    vm: TakeViewModel,
    dualMode: MutableState<Boolean>,
    selfieMode: MutableState<Boolean>,
    useFront: MutableState<Boolean>,
    frontBeforeSelfie: MutableState<Boolean>,
    photoMode: MutableState<Boolean>,
    mode: Int,
) {
    if (mode == 2 && !selfieMode.value) {
        frontBeforeSelfie.value = useFront.value
        useFront.value = true
    } else if (mode != 2 && selfieMode.value) {
        useFront.value = frontBeforeSelfie.value
    }
    photoMode.value = mode == 0
    selfieMode.value = mode == 2
    dualMode.value = mode == 3
}
