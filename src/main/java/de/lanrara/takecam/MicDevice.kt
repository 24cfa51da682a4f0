package de.lanrara.takecam

/** Ein angeschlossenes Mikrofon für die Auswahl in den Einstellungen. */
data class MicDevice(val choice: MicChoice, val name: String, val bluetooth: Boolean)
