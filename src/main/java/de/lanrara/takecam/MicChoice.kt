package de.lanrara.takecam

import android.media.AudioDeviceInfo

/** Gewähltes Mikrofon: Gerätetyp (AudioDeviceInfo.TYPE_*) und Adresse; [AUTO] = Standardmikrofon. */
data class MicChoice(val type: Int, val address: String) {
    val isAuto: Boolean get() = type == AUTO.type

    companion object {
        val AUTO = MicChoice(AudioDeviceInfo.TYPE_UNKNOWN, "")
        /** Die Wahl, solange keine gespeichert ist. */
        val Default = AUTO
    }
}
