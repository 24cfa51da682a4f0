package de.lanrara.takecam

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/*
 * Licht für den Selfie-Modus: Farbtemperatur (kalt ↔ warm) und Helligkeit,
 * jeweils über einen vertikalen Schieberegler einstellbar.
 */

private val WARM_WHITE = Color(0xFFFFDCB0)
private val COLD_WHITE = Color(0xFFC8DCFF)

/** Das zur Temperatur passende Weiß, abgedunkelt mit der Selfie-Helligkeit. */
fun selfieLight(temp: Float, brightness: Float): Color {
    // temp 0 → warm, 0.5 → neutral, 1 → kalt
    val base = if (temp < 0.5f) {
        // Below 0.5 the fraction spans 0 to 1, so temp 0.25 lies halfway between warm and white.
        lerp(WARM_WHITE, Color.White, temp * 2f)
    } else {
        // Above 0.5 the same holds, so temp 0.75 lies halfway between white and cold.
        lerp(Color.White, COLD_WHITE, (temp - 0.5f) * 2f)
    }
    // Helligkeit nie ganz auf Schwarz: 20 % … 100 %
    val factor = brightness.coerceIn(0f, 1f) * 0.8f + 0.2f
    // The factor runs from 0.2 to 1, so brightness 0.5 gives 0.6. Alpha stays opaque.
    return Color(base.red * factor, base.green * factor, base.blue * factor)
}

/**
 * Kalt↔warm-Regler und Helligkeits-Regler als Vertikal-Slider am linken bzw.
 * rechten Rand der Box: beim Farbregler oben kühles, unten warmes Weiß.
 */
@Composable
fun SelfieSliders(
    temp: Float, onTemp: (Float) -> Unit,
    brightness: Float, onBrightness: (Float) -> Unit,
    scope: BoxScope,
) {
    // Links: Kalt ↔ Warm (Farbtemperatur).
    VerticalLightSlider(
        value = temp, onChange = onTemp,
        iconRes = R.drawable.ic_palette, descriptionRes = R.string.selfie_color,
        track = Brush.verticalGradient(listOf(COLD_WHITE, Color.White, WARM_WHITE)),
        modifier = with(scope) { Modifier.align(Alignment.CenterStart) }.offset(x = 6.dp),
    )
    // Rechts: Selfie-Helligkeit (Dimmer).
    VerticalLightSlider(
        value = brightness, onChange = onBrightness,
        iconRes = R.drawable.ic_sun, descriptionRes = R.string.selfie_brightness,
        // Für die Helligkeit eine neutrale Schiene: oben weiß, unten grau.
        track = Brush.verticalGradient(listOf(Color.White, Color(0xFF555555))),
        modifier = with(scope) { Modifier.align(Alignment.CenterEnd) }.offset(x = (-6).dp),
    )
}

/**
 * Vertikaler Schieberegler: oben Symbol, darunter die Schiene mit Farbverlauf
 * und ein weißer Thumb mit dunklem Rand. Oben entspricht 1, unten 0.
 */
@Composable
private fun VerticalLightSlider(
    value: Float, onChange: (Float) -> Unit,
    iconRes: Int, descriptionRes: Int, track: Brush,
    modifier: Modifier = Modifier,
) {
    val latestOnChange = rememberUpdatedState(onChange)
    // The touch box and the thumb offset share this height. posToVal matches the drawn thumb only
    // while both use it.
    val trackHeight = 220.dp
    val thumbSize = 30.dp
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        val symbolSize = 32.dp
        Box(Modifier.upright(), contentAlignment = Alignment.Center) {
            // Größeres, halbtransparent dunkles Symbol als Kontur hinter dem weißen.
            Icon(
                painter = painterResource(iconRes), contentDescription = null,
                modifier = Modifier.size(symbolSize),
                tint = Color.Black.copy(alpha = 0.55f),
            )
            // Weißes Symbol mit Beschreibung darüber.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = stringResource(descriptionRes),
                modifier = Modifier.size(27.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(6.dp))
        // Der Handler bleibt stabil und ruft über rememberUpdatedState stets
        // den aktuellen onChange auf.
        val inputHandler = remember(latestOnChange) {
            PointerInputEventHandler {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val thumbPx = thumbSize.toPx()
                    // Maps the finger to the thumb centre: with a 220 px box and a 30 px thumb,
                    // y=15 gives 1, y=110 gives 0.5 and y=205 gives 0. Positions beyond either end
                    // are clamped.
                    fun posToVal(y: Float) = (1f - (y - thumbPx / 2f) / (size.height - thumbPx)).coerceIn(0f, 1f)
                    // Consumed so that handlers which respect consumption ignore this gesture.
                    down.consume()
                    // A plain tap already sets the value, with no drag needed.
                    latestOnChange.value(posToVal(down.position.y))
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only the first pointer is followed. When it lifts, the drag ends even if
                        // other fingers remain down.
                        val change = event.changes.first()
                        // Release ends the gesture without a further update, so the value from the
                        // last move stays.
                        if (!change.pressed) break
                        latestOnChange.value(posToVal(change.position.y))
                        change.consume()
                    }
                }
            }
        }
        // At 44 dp wide against a 10 dp rail, the touch area is larger than the visible track.
        Box(
            Modifier.width(44.dp).height(trackHeight).pointerInput(Unit, inputHandler),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Schiene mit Farbverlauf
            Box(
                Modifier.align(Alignment.Center)
                    .width(10.dp).height(trackHeight)
                    .shadow(4.dp, CircleShape)
                    .background(track, CircleShape)
                    .border(1.5.dp, Color.Black.copy(alpha = 0.6f), CircleShape),
            )
            // Thumb: bei value 1 ganz oben, bei 0 ganz unten.
            Box(
                Modifier
                    .offset(y = (trackHeight - thumbSize) * (1f - value.coerceIn(0f, 1f)))
                    .size(thumbSize)
                    .shadow(6.dp, CircleShape)
                    .background(Color.White, CircleShape)
                    .border(2.dp, Color.Black.copy(alpha = 0.6f), CircleShape),
            )
        }
    }
}
