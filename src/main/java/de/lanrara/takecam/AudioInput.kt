package de.lanrara.takecam

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build

/** Findet und routet Bluetooth-/USB-/Kabel-Mikrofone (Externe-Mikro-Modus). */
object AudioInput {

    private fun isBluetooth(type: Int): Boolean =
        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                type == AudioDeviceInfo.TYPE_BLE_HEADSET)

    private fun isExternal(type: Int): Boolean = when {
        isBluetooth(type) -> true
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET -> true
        type == AudioDeviceInfo.TYPE_USB_HEADSET -> true
        type == AudioDeviceInfo.TYPE_USB_DEVICE -> true
        else -> false
    }

    /** Bluetooth ist erst ab Android 12 steuerbar → davor nicht auswählbar. */
    private fun usable(d: AudioDeviceInfo): Boolean =
        isExternal(d.type) &&
            (!isBluetooth(d.type) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)

    private fun inputs(context: Context): List<AudioDeviceInfo> {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getDevices(AudioManager.GET_DEVICES_INPUTS).filter { usable(it) }
    }

    private fun choiceOf(d: AudioDeviceInfo): MicChoice =
        MicChoice(d.type, d.address ?: "")

    private fun typeName(type: Int): String = when {
        isBluetooth(type) -> "Bluetooth-Mikrofon"
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Kabel-Headset"
        type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            type == AudioDeviceInfo.TYPE_USB_DEVICE -> "USB-Mikrofon"
        else -> "Kabel-Headset"
    }

    /** Alle als Eingabe nutzbaren External-Geräte für das Einstellungsmenü. */
    fun list(context: Context): List<MicDevice> =
        inputs(context).map { d ->
            val product = d.productName?.toString()?.trim().orEmpty()
            // A USB device with a product name is labelled as "<product> (USB-Mikrofon)".
            val label = if (product.isEmpty()) typeName(d.type)
            else "$product (${typeName(d.type)})"
            MicDevice(choiceOf(d), label, isBluetooth(d.type))
        }

    /** Löst eine gespeicherte Wahl auf ein angeschlossenes Gerät auf
     *  (null = in Auto ODER aktuell abgesteckt → Standardmikrofon). */
    fun find(context: Context, choice: MicChoice): AudioDeviceInfo? {
        // Auto never resolves to a device, and callers use the default microphone.
        if (choice.isAuto) return null
        // A saved choice matches only if type and address are both equal, so a device that is
        // unplugged gives null.
        return inputs(context).firstOrNull {
            it.type == choice.type && it.address == choice.address
        }
    }

    /** Geroutet wird nur bei Bluetooth (sonst läuft es über das Standardmikrofon). */
    fun isRouted(device: AudioDeviceInfo): Boolean = isBluetooth(device.type)

    /** Aufnahmequelle: kein Gerät → CAMCORDER,
     *  Bluetooth-Gerät → VOICE_COMMUNICATION (SCO), sonst MIC. */
    fun audioSource(device: AudioDeviceInfo?): Int = when {
        device == null -> MediaRecorder.AudioSource.CAMCORDER
        // SCO audio reaches the recorder only through the voice-communication source.
        isBluetooth(device.type) -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
        else -> MediaRecorder.AudioSource.MIC
    }

    /**
     * Routet die Aufnahme auf das gewählte Gerät (Android 12+).
     * Bluetooth → Kommunikationsgerät binden (startet den SCO-Kanal).
     * Kabel/USB → nichts tun.
     * @return true, wenn geroutet werden konnte.
     */
    fun route(context: Context, device: AudioDeviceInfo?): Boolean {
        if (device == null || !isBluetooth(device.type)) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // setCommunicationDevice only accepts entries from availableCommunicationDevices, so
            // the matching entry is looked up by type and address instead of passing the input
            // device itself.
            val comm = am.availableCommunicationDevices.firstOrNull {
                it.type == device.type && it.address == device.address
            }
            // Returns false when the device is not offered as a communication device or the system
            // refuses it.
            comm != null && am.setCommunicationDevice(comm)
        } catch (e: SecurityException) {
            false
        }
    }

    /** Routing wieder freigeben (nach der Aufnahme). */
    fun release(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Clearing after a recording is best effort, so errors are ignored.
                am.clearCommunicationDevice()
            } catch (_: Exception) {
            }
        }
    }
}
