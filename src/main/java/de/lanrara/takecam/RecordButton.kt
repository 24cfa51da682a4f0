package de.lanrara.takecam

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Mindestdauer, ab der ein Drücken im Ruhezustand als Halten gilt: Loslassen danach stoppt
 * die Aufnahme wieder, ein kürzeres Tippen lässt sie weiterlaufen.
 */
private const val HOLD_THRESHOLD_MS = 400L

/**
 * Aufnahmeknopf: Tippen startet bzw. stoppt, Halten nimmt bis zum Loslassen auf.
 * Während des Haltens zoomt ein senkrechtes Ziehen ausgehend von der beim Drücken
 * gemerkten Zoomstufe; [zoomSpanPx] Pixel entsprechen dem vollen Zoombereich.
 *
 * Die Geste liest Zustand und Callbacks über [rememberUpdatedState], damit die laufende
 * Geste stets die aktuellen Werte sieht.
 */
@Composable
fun RecordButton(
    state: RecState,
    zoomSpanPx: Float,
    onStart: () -> Unit,
    onStop: () -> Unit,
    currentZoom: () -> Float,
    onZoom: (Float) -> Unit,
    modifier: Modifier = Modifier,
    onZoomActive: (Boolean) -> Unit = {},
) {
    val updatedState by rememberUpdatedState(state)
    val updatedOnStart by rememberUpdatedState(onStart)
    val updatedOnStop by rememberUpdatedState(onStop)
    val updatedCurrentZoom by rememberUpdatedState(currentZoom)
    val updatedOnZoom by rememberUpdatedState(onZoom)
    val updatedZoomSpanPx by rememberUpdatedState(zoomSpanPx)
    val updatedOnZoomActive by rememberUpdatedState(onZoomActive)
    // Starting and Stopping count as not recording, so they show the start label and a white disc.
    val recording = state == RecState.Recording
    val label = stringResource(if (recording) R.string.record_stop else R.string.record_start)
    Box(
        modifier = modifier
            .size(76.dp)
            .shadow(8.dp, CircleShape)
            .border(1.dp, Color.Black.copy(alpha = .55f), CircleShape)
            .padding(1.dp)
            .border(4.dp, Color.White, CircleShape) // weißer Ring ↔ rote Scheibe beim Aufnehmen
            // Beschriftung, Rolle und Klickaktion für TalkBack/Tastatur; Berührungen
            // laufen über den Eingabe-Modifier.
            .semantics(mergeDescendants = true) {
                contentDescription = label
                role = Role.Button
                onClick(label) {
                    // The accessibility action has no hold mode. Any state other than Idle,
                    // including Starting and Stopping, calls onStop.
                    if (updatedState == RecState.Idle) updatedOnStart() else updatedOnStop()
                    true
                }
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Down verbrauchen, damit übergeordnete Gesten ihn nicht auch verarbeiten.
                    val down = awaitFirstDown()
                    down.consume()

                    // The state is read once when the finger goes down. Later state changes don't
                    // switch the branch during this gesture.
                    when (updatedState) {
                        RecState.Idle -> {
                            updatedOnStart()
                            // The zoom is read once, after onStart, and stays the baseline for the
                            // whole drag.
                            val startZoom = updatedCurrentZoom()
                            var zooming = false
                            try {
                                while (true) {
                                    val ev = awaitPointerEvent()
                                    // Only the first pointer is tracked, so additional fingers are
                                    // ignored.
                                    val ch = ev.changes.first()
                                    if (!ch.pressed) {
                                        // Loslassen nach langem Halten stoppt; kurzes Tippen
                                        // lässt die Aufnahme laufen.
                                        val heldForMs = ch.uptimeMillis - down.uptimeMillis
                                        // At 399 ms recording keeps running; from 400 ms the
                                        // release stops it.
                                        if (heldForMs >= HOLD_THRESHOLD_MS) updatedOnStop()
                                        break
                                    }
                                    val dy = ch.position.y - down.position.y
                                    // A 12 px dead zone applies only to the zoom-active flag.
                                    // onZoom is still called on every move event.
                                    if (!zooming && abs(dy) > 12f) {
                                        zooming = true
                                        updatedOnZoomActive(true)
                                    }
                                    // Dragging up gives a negative dy and raises the zoom. With
                                    // startZoom 0.3 and zoomSpanPx 600, a 300 px drag up gives 0.3
                                    // + 0.5 = 0.8. The result is clamped to 0..1.
                                    val newZoom = (startZoom - dy / updatedZoomSpanPx).coerceIn(0f, 1f)
                                    updatedOnZoom(newZoom)
                                    ch.consume()
                                }
                            } finally {
                                // This also runs when the gesture coroutine is cancelled, so the
                                // zoom-active flag never stays set after the press ends.
                                if (zooming) updatedOnZoomActive(false)
                            }
                        }
                        RecState.Recording -> {
                            // tap to stop, then wait for the release
                            updatedOnStop()
                            // Stopping happens on press, not on release; the release only ends the
                            // gesture.
                            waitForUpOrCancellation()
                        }
                        RecState.Starting, RecState.Stopping -> {
                            // während eines Übergangs nur auf das Loslassen (oder Abbruch) warten
                            waitForUpOrCancellation()
                        }
                    }
                }
            }
            // Die Innenpolsterung setzt die Scheibe vom Ring ab.
            .padding(8.dp)
            .clip(CircleShape)
            .background(if (recording) Color.Red else Color.White)
            .border(1.dp, Color.Black.copy(alpha = .55f), CircleShape),
    )
}

/**
 * Foto-Auslöser im gleichen Stil wie der Aufnahmeknopf.
 */
@Composable
fun PhotoButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val label = stringResource(R.string.take_photo)
    // clickable comes after the paddings and the clip, so only the inner disc takes touches and
    // the ripple stays round.
    Box(
        modifier = modifier
            .size(76.dp)
            .shadow(8.dp, CircleShape)
            .border(1.dp, Color.Black.copy(alpha = .55f), CircleShape)
            .padding(1.dp)
            .border(4.dp, Color.White, CircleShape)
            .padding(8.dp)
            .clip(CircleShape)
            .background(Color.White)
            .border(1.dp, Color.Black.copy(alpha = .55f), CircleShape)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = label,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_photo),
            contentDescription = null,
            modifier = Modifier.size(30.dp).upright(),
            // Dunkelgrau
            tint = Color(0xFF424242),
        )
    }
}
