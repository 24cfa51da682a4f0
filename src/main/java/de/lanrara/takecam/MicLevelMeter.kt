package de.lanrara.takecam

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Live level meter for the chosen microphone.
 *
 * While shown it opens that microphone and draws the input level as a row of 24 LEDs.
 */
@Composable
fun MicLevelMeter(choice: MicChoice, refreshKey: Any) {
    val context = LocalContext.current
    var level by remember { mutableFloatStateOf(0f) }
    var failed by remember { mutableStateOf(false) }

    // Restart the measurement whenever the chosen microphone or the refresh key changes.
    LaunchedEffect(choice, refreshKey) {
        failed = false
        level = 0f
        val ok = measureMicLevel(context, choice, route = true) { level = it }
        if (!ok) failed = true
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(R.string.mic_level_title),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val lit = MaterialTheme.colorScheme.primary
        val hot = MaterialTheme.colorScheme.error
        val off = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f)
        Canvas(modifier = Modifier.fillMaxWidth().height(20.dp)) {
            val n = 24
            val gap = 3.dp.toPx()
            val barW = (size.width - gap * (n - 1)) / n
            // Floor of level times 24: a level of 0.5 lights 12 LEDs. The three red LEDs only
            // light from level 22/24, about -5 dBFS.
            val active = (level * n).toInt()
            for (i in 0 until n) {
                val color = when {
                    i >= active -> off
                    i >= n - 3 -> hot
                    else -> lit
                }
                drawRoundRect(
                    color = color,
                    topLeft = Offset(i * (barW + gap), 0f),
                    size = Size(barW, size.height),
                    cornerRadius = CornerRadius(barW / 2),
                )
            }
        }
        if (failed) {
            Text(
                stringResource(R.string.mic_level_failed),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            Text(
                stringResource(R.string.mic_level_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Opens [choice]'s microphone and reports its input level until the calling coroutine is
 * cancelled. Returns `false` if the permission is missing, the mic could not be opened or
 * reading from it failed. If [route] is true the route for the chosen device is applied for
 * the duration of the measurement and released again afterwards.
 */
suspend fun measureMicLevel(
    context: Context,
    choice: MicChoice,
    route: Boolean,
    onLevel: (Float) -> Unit,
): Boolean {
    // Returns before any route is taken, so nothing needs releasing.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) return false

    val device = AudioInput.find(context, choice)
    val routed = if (route) {
        AudioInput.route(context, device)
    } else {
        device != null && AudioInput.isRouted(device)
    }
    var ok = true
    try {
        withContext(Dispatchers.IO) {
            // The outer finally still releases an owned route when no recorder could be created.
            val recorder = createRecord(AudioInput.audioSource(device)) ?: run {
                ok = false
                return@withContext
            }
            try {
                // Ask for the device directly unless it is already routed.
                if (device != null && !routed) recorder.setPreferredDevice(device)
                recorder.startRecording()
                val buf = ShortArray(2048)
                var level = 0f // Smoothed peak meter level, 0..1.
                // Cancellation is only seen between reads, so the loop ends after the current
                // blocking read returns.
                while (isActive) {
                    val n = recorder.read(buf, 0, buf.size)
                    // A negative result is an AudioRecord error code. Any read that returns no
                    // samples ends the measurement as a failure.
                    if (n <= 0) {
                        ok = false
                        break
                    }
                    var maxAbs = 0
                    for (i in 0 until n) maxAbs = max(maxAbs, abs(buf[i].toInt()))

                    val target = levelOf(maxAbs)
                    // Rises to a louder peak at once but falls by at most 0.08 per read, so a full
                    // 2048-sample buffer at 44100 Hz (about 46 ms) lets the meter drop from 1 to 0
                    // in about 13 reads (0.6 s).
                    level = if (target > level) target else max(target, level - 0.08f)
                    onLevel(level)
                }
            } finally {
                // stop() throws if recording never started, for example when startRecording()
                // failed. release() must still run.
                try { recorder.stop() } catch (_: IllegalStateException) {}
                recorder.release()
            }
        }
    } finally {
        // Give an owned route back only after the recorder has been released.
        if (route) AudioInput.release(context)
    }
    return ok
}

/**
 * Maps a 16 bit PCM peak onto a 0..1 meter level on a decibel scale: -60 dBFS and below
 * is 0, full scale is 1.
 */
fun levelOf(peak: Int): Float {
    // log10(0) would be negative infinity, so silence is mapped directly to 0.
    if (peak <= 0) return 0f
    // For example, a peak of 16384 gives about -6 dBFS (level 0.9), and 328 gives about -40 dBFS
    // (level 0.33).
    val db = 20f * log10(peak / 32768f)
    return ((db + 60f) / 60f).coerceIn(0f, 1f)
}

private fun createRecord(source: Int): AudioRecord? {
    val sampleRate = 44100
    val minBuffer = AudioRecord.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
    )
    // getMinBufferSize returns a negative error code when this format is unsupported.
    if (minBuffer <= 0) return null
    return try {
        val record = AudioRecord(
            source,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuffer * 2,
        )
        // The constructor can return an uninitialized record instead of throwing. It is released
        // here so it holds no native resources.
        if (record.state == AudioRecord.STATE_INITIALIZED) {
            record
        } else {
            record.release()
            null
        }
    } catch (_: Exception) {
        null
    }
}
