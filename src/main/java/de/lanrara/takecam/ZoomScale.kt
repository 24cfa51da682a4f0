package de.lanrara.takecam

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ln

private const val SNAP_BAND = 0.07f

/**
 * Optische Lens-Switch-Schwellen ermitteln: eine feste Menge von Optik-Stopps aus den
 * Brennweiten der physischen Linsen, nicht aus x1.0 abgeleitet. Jede Brennweite wird auf
 * KB umgerechnet (unabhaengig vom Sensor) und auf eine Basislinse normiert: bei
 * zoomMin >= 0,95 die kuerzeste Brennweite, sonst die Linse, deren Verhaeltnis zur
 * kuerzesten Brennweite am besten zu zoomMin passt.
 * Nur Optik-Stopps im bedienbaren Bereich (zoomMin, zoomMax].
 * Schlaegt die Ermittlung fehl oder gibt es weniger als zwei Linsen, leere Liste (kein Band).
 */
fun lensSwitchRatios(context: Context, camera: Camera, zoomMin: Float, zoomMax: Float): List<Float> {
    return try {
        val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val logicalId = Camera2CameraInfo.from(camera.cameraInfo).cameraId
        val chars = mgr.getCameraCharacteristics(logicalId)
        val physicalIds = chars.physicalCameraIds.toList()

        // Brennweite je physischer Linse -> KB-Brennweite (unabhaengig vom Sensor).
        val bandFocals = physicalIds.mapNotNull { id ->
            try {
                val c = mgr.getCameraCharacteristics(id)
                val fl = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
                val size = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                val w = size?.width
                // Converts to a 35 mm equivalent using the 36 mm full-frame width: 6 mm focal
                // length on a 7.2 mm wide sensor gives 30 mm.
                if (fl != null && w != null && w > 0f) fl * 36f / w else null
            } catch (_: Exception) { null }
        }.sorted()
        if (bandFocals.size < 2) return emptyList()

        val base = if (zoomMin >= 0.95f) {
            bandFocals.first()
        } else {
            // With an ultra-wide, the base is the lens whose shortest-to-own ratio is closest to
            // zoomMin: focals 13, 24, 70 with zoomMin 0.55 pick 24, since 13/24 ≈ 0.54.
            bandFocals.minByOrNull { abs(bandFocals.first() / it - zoomMin) } ?: bandFocals.first()
        }
        bandFocals
            .map { it / base }                                    // Band-Einheiten: Basislinse = 1
            .filter { it > zoomMin * 1.05f && it <= zoomMax * 0.98f }   // ueber zoomMin UND erreichbar
            .map { (it * 10f).toInt() / 10f }
            .distinct()
    } catch (_: Exception) {
        emptyList()
    }
}

private fun scaleLabel(r: Float): String {
    // 2.03 prints "2×", but 1.98 prints "2,0×" because of the German comma locale.
    return if (abs(r - r.toInt()) < 0.05f) "${r.toInt()}×" else "%.1f×".format(Locale.GERMAN, r)
}

/**
 * Vertikale Zoom-Skala: unten x[min], oben x[max], dazwischen die Optik-Stopps aus [marks]
 * und der aktuelle Zoom [ratio] als Pille. Die Positionen sind LOGARITHMISCH
 * (ln(r/min)/ln(max/min)). Ist der Zoombereich zu klein, wird nichts angezeigt.
 */
@Composable
fun ZoomScale(
    ratio: Float,
    min: Float,
    max: Float,
    marks: List<Float>,
    modifier: Modifier = Modifier,
    height: Dp = 260.dp,
) {
    // Also keeps ln(max/min) away from zero in frac.
    if (max <= min * 1.05f) return
    val labelStyle = TextStyle(color = Color.White, fontSize = 13.sp)
    Box(modifier = modifier.size(64.dp, height), contentAlignment = Alignment.TopStart) {
        // Dunkler Balken entlang der Achse als Skala
        Box(Modifier.offset(x = 6.dp).size(5.dp, height).background(Color.Black.copy(alpha = 0.35f), CircleShape))
        // Hellere Linie ueber die ganze Hoehe
        Box(Modifier.offset(x = 7.dp).size(3.dp, height).background(Color.White.copy(alpha = 0.7f), CircleShape))
        // Striche und Beschriftungen fuer min, max und die Optik-Stopps
        (listOf(min, max) + marks).forEach { m ->
            Box(Modifier.offset(x = 3.dp, y = yOf(height, min, max, m) - 1.dp).size(11.dp, 2.dp).background(Color.White))
            Text(scaleLabel(m), modifier = Modifier.offset(x = 18.dp, y = yOf(height, min, max, m) - 9.dp).upright().background(Color.Black.copy(alpha = 0.35f), CircleShape), style = labelStyle)
        }
        Box(Modifier.offset(x = 3.dp, y = yOf(height, min, max, ratio) - 7.dp).size(14.dp).background(Color(0xFFFFC107), CircleShape))
        Text(scaleLabel(ratio), modifier = Modifier.offset(x = 18.dp, y = yOf(height, min, max, ratio) - 9.dp).upright().background(Color.Black.copy(alpha = 0.55f), CircleShape), style = labelStyle.copy(color = Color(0xFFFFC107)))
    }
}

// Log-Anteil 0 (unten=min) .. 1 (oben=max)
private fun frac(min: Float, max: Float, r: Float): Float {
    val cr = r.coerceIn(min, max)
    // With min 0.5 and max 8, zoom 2 gives ln 4 / ln 16 = 0.5. min must be above zero.
    return (ln(cr / min) / ln(max / min)).coerceIn(0f, 1f)
}
private fun yOf(h: Dp, min: Float, max: Float, r: Float): Dp = h * (1f - frac(min, max, r))

/** Einrasten an Optik-Stopps (fallweises Band). Ausserhalb des Bands: Rohwert. */
fun snapZoom(ratio: Float, marks: List<Float>): Float {
    // For mark 2 the band is about 1.87 to 2.14; if bands overlap, the first mark in the list
    // wins.
    for (m in marks) if (ratio >= m / (1f + SNAP_BAND) && ratio <= m * (1f + SNAP_BAND)) return m
    return ratio
}

/** Stufenloser Zoom <-> Slider-Position (0..1) in 1/Zoom-Raum ueber min..max. */
fun ratioToLinear(r: Float, min: Float, max: Float): Float {
    if (max <= min) return 0f
    val a = 1f / min
    val b = 1f / max
    // Linear in 1/zoom: with min 0.5 and max 10, zoom 1 sits at t ≈ 0.53; linearToRatio maps that
    // back to 1.
    return ((a - 1f / r) / (a - b)).coerceIn(0f, 1f)
}
fun linearToRatio(t: Float, min: Float, max: Float): Float {
    if (max <= min) return min
    val a = 1f / min
    val b = 1f / max
    return 1f / (a + t * (b - a))
}
