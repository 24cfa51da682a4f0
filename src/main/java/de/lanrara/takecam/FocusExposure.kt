/*
 * Draws a tap-to-focus overlay over a CameraX preview and drives focus, metering and exposure from
 * its gestures. A tap stores a point in Compose state and meters there: autofocus only while
 * locked, autofocus plus auto exposure with compensation reset to 0 otherwise. While a point is
 * shown, a draggable ring, a vertical sun slider and a lock button appear. The slider maps a 0..1
 * fraction onto the camera's exposure compensation index range, and the lock button toggles
 * CONTROL_AE_LOCK through Camera2 interop. Every interaction bumps a shared tick counter, which
 * restarts a 4-second hide timer that runs only while unlocked.
 */
package de.lanrara.takecam

import android.hardware.camera2.CaptureRequest
import android.util.Log
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Diameter of the focus ring. Positions subtract half of it in pixels so the ring is centred on
 * the stored point.
 */
private val RING = 72.dp
/**
 * Height of the slider track, and also the drag distance that spans the whole 0..1 slider range.
 */
private val SLIDER_HEIGHT = 160.dp

/** Tippen fokussiert (+ passt Belichtung an), mit einstellbarer Belichtung per Slider und Belichtungssperre. */
@Composable
fun FocusExposureOverlay(
    camera: Camera?,
    previewView: PreviewView,
    enabled: Boolean
) {
    // Null means the overlay controls are hidden. The value is in the overlay's pixel coordinates,
    // is used for drawing and is passed to the metering point factory.
    val point = remember { mutableStateOf<Offset?>(null) }
    // Slider fraction, where 0 maps to range.lower and 1 to range.upper. Each unlocked tap sets it
    // to zeroFraction.
    val exposure = remember { mutableFloatStateOf(0.5f) }
    val locked = remember { mutableStateOf(false) }
    val tick = remember { mutableIntStateOf(0) }          // setzt den Auto-Hide-Timer zurück (UI-Tap/Slider)
    val adjusting = remember { mutableStateOf(false) }    // true, solange der Belichtungs-Regler gedrückt wird

    // Kamera/Modus gewechselt → Sperre lösen, alles zurücksetzen
    LaunchedEffect(camera, enabled) {
        // A lock can only be set from the button while a point is shown, and the hide timer never
        // clears the point while locked, so a non-null point covers every active lock.
        if (point.value != null) releaseExposureLock(camera)
        camera?.cameraControl?.setExposureCompensationIndex(0)   // a slider correction goes too
        point.value = null
        locked.value = false
        adjusting.value = false
    }

    // Ausblenden nach 4 s – NUR wenn nicht gesperrt
    LaunchedEffect(tick.intValue, locked.value) {
        // Each tick change or lock change cancels the pending delay and restarts it. Locking stops
        // the wait, and unlocking starts a fresh 4 s.
        if (!locked.value && point.value != null) {
            delay(4000)
            // AE-Sperre beim Ausblenden NICHT lösen
            point.value = null
        }
    }

    // The effects above are declared before this return, so they still run and reset state when
    // the overlay is disabled or the camera goes away.
    if (!enabled || camera == null) return

    val range = camera.cameraInfo.exposureState.exposureCompensationRange
    val rangeOk = range.upper > range.lower
    // Reglerposition, die EV-Index 0 ("keine Korrektur") entspricht
    val zeroFraction = if (rangeOk) (-range.lower.toFloat()) / (range.upper - range.lower) else 0.5f

    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(camera) {
                detectTapGestures { offset ->
                    if (locked.value) {
                        // Gesperrte Belichtung bleibt erhalten – nur neu fokussieren
                        focusAt(camera, previewView, offset, withExposure = false)
                    } else {
                        // Frischer Tap: Belichtung zurück auf 0 korrigieren
                        exposure.floatValue = zeroFraction
                        // Clearing any earlier slider correction before metering lets the new AE
                        // measurement start from no correction.
                        if (rangeOk) camera.cameraControl.setExposureCompensationIndex(0)
                        focusAt(camera, previewView, offset, withExposure = true)
                    }
                    point.value = offset
                    tick.intValue++
                }
            }
    )

    point.value?.let { p ->
        val density = LocalDensity.current
        val screenW = LocalConfiguration.current.screenWidthDp.dp
        val ringPx = with(density) { RING.toPx() }
        val sliderH = SLIDER_HEIGHT
        // Regler rechts neben dem Fokuskreis, bei zu wenig Platz links davon
        val sliderOffsetX = with(density) {
            // If the tap is more than 110 dp from the right screen edge, the slider sits to the
            // right at ring radius plus 22 dp (36 + 22 = 58 dp from the centre). Otherwise it is
            // mirrored to the left.
            if (p.x.toDp() < screenW - 110.dp) ringPx / 2 + 22.dp.toPx()
            else -(ringPx / 2 + 22.dp.toPx())
        }
        val normalIcon = Color.White
        val muted = normalIcon.copy(alpha = 0.35f)
        val ringAlpha = if (locked.value) 1f else 0.9f

        // Fokusring, mit dem Finger verschiebbar
        val lockYellow = Color(0xFFFFC107)
        // This ring is the drag handle for the point. The drag handler clamps movement to the
        // PreviewView's size, then re-meters at the final point on drag end. It includes AE only
        // when unlocked, so a frozen exposure is not re-measured.
        Box(
            Modifier
                .offset {
                    IntOffset(
                        (p.x - ringPx / 2).roundToInt(),
                        (p.y - ringPx / 2).roundToInt()
                    )
                }
                .size(RING)
                .pointerInput(camera, locked.value) {
                    // Belichtungspunkt mit dem Finger verschiebbar (Messpunkt bewegen)
                    detectDragGestures(
                        onDragEnd = { point.value?.let { focusAt(camera, previewView, it, withExposure = !locked.value) } },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            val cur = point.value ?: p
                            val nx = (cur.x + dragAmount.x).coerceIn(0f, previewView.width.toFloat())
                            val ny = (cur.y + dragAmount.y).coerceIn(0f, previewView.height.toFloat())
                            point.value = Offset(nx, ny)
                            tick.intValue++   // Auto-Hide-Timer zurücksetzen waehrend des Verschiebens
                        }
                    )
                }
                .border(5.dp, Color.Black.copy(alpha = 0.4f), CircleShape)   // breite, halbtransparente Umrandung
                .border(2.dp, if (locked.value) lockYellow else normalIcon.copy(ringAlpha), CircleShape)
        )

        // Schloss-Button liegt unterhalb des Fokusrings
        val controlSize = 40.dp
        // The top edge of the lock button sits 6 dp below the bottom of the ring.
        val lockTopPx = p.y + ringPx * 0.5f + with(density) { 6.dp.toPx() }

        if (rangeOk) {
            val iconSize = 30.dp
            val touchSize = 48.dp
            val sliderX = p.x + sliderOffsetX
            // The icon travels within sliderH minus iconSize, with fraction 1 at the top and 0 at
            // the bottom. Example: 160 and 30 dp leave 130 dp of travel. At 0.5 the icon top is
            // p.y - 80 + 65 = p.y - 15 dp, which centres the icon on the ring.
            val iconTopPx = p.y - with(density) { sliderH.toPx() } / 2 +
                with(density) { ((sliderH - iconSize) * (1f - exposure.floatValue)).toPx() }

            // The track is drawn only while the slider is pressed and unlocked.
            if (adjusting.value && !locked.value) {
                // Regler-Spur, nur sichtbar solange der Regler gedrückt wird
                Box(
                    Modifier
                        .offset {
                            IntOffset(
                                (sliderX - 20.dp.toPx()).roundToInt(),
                                (p.y - with(density) { sliderH.toPx() } / 2).roundToInt()
                            )
                        }
                        .width(40.dp)
                        .height(sliderH),
                    contentAlignment = Alignment.Center
                ) {
                    // This wider dark bar is drawn first, and the thin bright bar is drawn on top
                    // of it, giving the same contrast outline as the ring borders.
                    Box(
                        Modifier
                            .width(5.dp)
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                    )
                    Box(
                        Modifier
                            .width(2.dp)
                            .fillMaxSize()
                            .background(if (locked.value) muted else normalIcon, CircleShape)
                    )
                }
            }

            // A 48 dp touch target centred on the 30 dp icon, shifted by (48 - 30) / 2 = 9 dp.
            Box(
                Modifier
                    .offset {
                        IntOffset(
                            (sliderX - touchSize.toPx() / 2f).roundToInt(),
                            (iconTopPx - (touchSize.toPx() - iconSize.toPx()) / 2f).roundToInt()
                        )
                    }
                    .size(touchSize)
                    .pointerInput(locked.value) {
                        awaitEachGesture {
                            // This separate handler accepts an already consumed down event,
                            // because the drag handler consumes the changes. It keeps adjusting
                            // true until every pointer is lifted.
                            awaitFirstDown(requireUnconsumed = false)
                            adjusting.value = true
                            tick.intValue++
                            do {
                                val event = awaitPointerEvent()
                            } while (event.changes.any { it.pressed })
                            adjusting.value = false
                            tick.intValue++
                        }
                    }
                    .pointerInput(camera, locked.value) {
                        // While locked, this handler does nothing, so the slider cannot change
                        // exposure. Because the block is keyed on locked, it restarts when the
                        // lock is released.
                        if (locked.value) return@pointerInput
                        // Dragging up (negative dragAmount) raises the fraction. Example: -16 px
                        // on a 320 px track adds 0.05. With range -12..12, fraction 0.55 gives -12
                        // + 13.2 = 1.2, which rounds to index 1.
                        detectVerticalDragGestures(
                            onVerticalDrag = { change, dragAmount ->
                                change.consume()
                                exposure.floatValue =
                                    (exposure.floatValue - dragAmount / sliderH.toPx()).coerceIn(0f, 1f)
                                val idx = (range.lower + exposure.floatValue *
                                        (range.upper - range.lower)).roundToInt()
                                camera.cameraControl.setExposureCompensationIndex(idx)
                                tick.intValue++
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                val sunTint = if (locked.value) muted else normalIcon
                // A full-size dark icon sits behind a 4 dp smaller tinted one, giving the sun an
                // outline. The tint turns yellow when locked.
                Icon(
                    painter = painterResource(R.drawable.ic_sun),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = Color.Black.copy(alpha = 0.4f)
                )
                Icon(
                    painter = painterResource(R.drawable.ic_sun),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize - 4.dp),
                    tint = if (locked.value) lockYellow else sunTint
                )
            }
        }

        // Belichtungssperre: Auto-Belichtung wird eingefroren
        val lockDesc = stringResource(
            if (locked.value) R.string.exposure_unlock else R.string.exposure_lock
        )
        Box(
            Modifier
                .offset {
                    IntOffset(
                        (p.x - controlSize.toPx() / 2f).roundToInt(),
                        lockTopPx.roundToInt()
                    )
                }
                .size(controlSize)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f))
                .semantics { contentDescription = lockDesc }
                .clickable {
                    // The state flips first, and the camera call then follows the new value.
                    // Bumping tick restarts the hide timer after unlocking.
                    locked.value = !locked.value
                    if (locked.value) setExposureLock(camera, true) else releaseExposureLock(camera)
                    tick.intValue++
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(if (locked.value) R.drawable.ic_lock else R.drawable.ic_lock_open),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (locked.value) lockYellow else normalIcon
            )
        }
    }
}

/** Belichtungssperre (AE-Lock) setzen oder lösen. */
private fun setExposureLock(camera: Camera, lock: Boolean) {
    try {
        // Only CONTROL_AE_LOCK is put into these interop options. Exceptions are logged and
        // swallowed, so the UI lock state stays toggled even if the call throws.
        Camera2CameraControl.from(camera.cameraControl).setCaptureRequestOptions(
            CaptureRequestOptions.Builder()
                .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, lock)
                .build()
        )
    } catch (e: Exception) {
        Log.e("TakeCam", "Belichtungssperre fehlgeschlagen", e)
    }
}

/** Hebt die Belichtungssperre auf. */
fun releaseExposureLock(camera: Camera?) {
    // A null camera is accepted and ignored, matching the nullable camera in the reset effect.
    camera ?: return
    setExposureLock(camera, false)
}

/** Fokus-Punkt setzen, optional mit Belichtungsmessung; ohne automatisches Aufheben. */
private fun focusAt(camera: Camera, previewView: PreviewView, pos: Offset, withExposure: Boolean) {
    // The factory converts PreviewView pixel coordinates into a normalised metering point using
    // the preview's current transform, so pos must be in view pixels.
    val factory = previewView.meteringPointFactory
    val point = factory.createPoint(pos.x, pos.y)
    // Without FLAG_AE, focusing leaves the current auto exposure untouched, which the
    // locked-exposure path relies on.
    val flags = if (withExposure)
        FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE
    else FocusMeteringAction.FLAG_AF
    // disableAutoCancel keeps the focus and metering region active until the next action, instead
    // of CameraX cancelling it after its default timeout.
    camera.cameraControl.startFocusAndMetering(
        FocusMeteringAction.Builder(point, flags)
            .disableAutoCancel()
            .build()
    )
}
