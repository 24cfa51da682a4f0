/*
 * Checks whether the device can run a back and a front camera at the same time, and binds one
 * shared Preview and VideoCapture to both as a ConcurrentCamera, with one stream filling the frame
 * and the other drawn over it as an inset. dualSettings turns a DualLayout into the two
 * composition settings that bindDual hands out in back-then-front order. DualFrameOverlay places a
 * frame for the inset inside the letterboxed content area in pixels. Every drag, resize or shape
 * tap goes out through onChange, and the frame only moves once the caller passes the new layout
 * back in.
 */
package de.lanrara.takecam

import androidx.camera.core.CameraSelector
import androidx.camera.core.CompositionSettings
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import kotlin.math.roundToInt

/**
 * True only if at least one concurrent combination holds both a back-facing and a front-facing
 * lens; any exception from the query counts as false.
 */
fun hasFrontBackPair(provider: ProcessCameraProvider): Boolean {
    return try {
        provider.availableConcurrentCameraInfos.any { combo ->
            combo.any { it.lensFacing == CameraSelector.LENS_FACING_BACK } &&
            combo.any { it.lensFacing == CameraSelector.LENS_FACING_FRONT }
        }
    } catch (e: Exception) {
        false
    }
}

fun isDualSupported(provider: ProcessCameraProvider): Boolean = hasFrontBackPair(provider)

/**
 * CompositionSettings für beide Streams in einem Layout.
 * Ein Stream füllt das Bild (hinten), der andere liegt als Bild-im-Bild darüber.
 */
fun dualSettings(layout: DualLayout, frontFull: Boolean): List<CompositionSettings> {
    val l = layout.clamped()
    // offsetX/Y in NDC [-1,1]
    val offX = (l.cx - 0.5f) * 2f
    // The y offset is flipped because layout cy grows downward while the offset's y grows upward;
    // e.g. cx 0.75 and cy 0.25 both give an offset of 0.5.
    val offY = (0.5f - l.cy) * 2f
    // The full-frame settings are left unscaled and centred, while the inset settings take the
    // layout's w and h as scale factors.
    val back = CompositionSettings.Builder()
        .setAlpha(1f).setOffset(0f, 0f).setScale(1f, 1f).build()
    val front = CompositionSettings.Builder()
        .setAlpha(1f).setOffset(offX, offY).setScale(l.w, l.h).build()
    // bindDual gives index 0 to the back camera and index 1 to the front camera, so frontFull
    // swaps the lists and the front camera gets the full-frame settings.
    return if (frontFull) listOf(front, back) else listOf(back, front)
}

/**
 * Bindet Preview + VideoCapture für zwei Kameras gleichzeitig (als ConcurrentCamera).
 */
fun bindDual(
    provider: ProcessCameraProvider,
    owner: LifecycleOwner,
    preview: Preview,
    videoCapture: VideoCapture<Recorder>,
    layout: DualLayout,
    frontFull: Boolean
): ConcurrentCamera {
    // Throws rather than binding a pair the hardware cannot run at once, so callers should check
    // isDualSupported first.
    if (!hasFrontBackPair(provider)) {
        throw UnsupportedOperationException("Dual nicht unterstützt")
    }
    val settings = dualSettings(layout, frontFull)
    // Both camera configs reference this same group, so one Preview and one VideoCapture serve
    // both cameras.
    val useCaseGroup = UseCaseGroup.Builder()
        .addUseCase(preview)
        .addUseCase(videoCapture)
        .build()
    val configs = listOf(
        ConcurrentCamera.SingleCameraConfig(
            CameraSelector.DEFAULT_BACK_CAMERA,
            useCaseGroup,
            settings[0],
            owner
        ),
        ConcurrentCamera.SingleCameraConfig(
            CameraSelector.DEFAULT_FRONT_CAMERA,
            useCaseGroup,
            settings[1],
            owner
        )
    )
    return provider.bindToLifecycle(configs)
}

/**
 * Verschiebbarer/skalierbarer Rahmen für den Inset-Stream.
 */
@Composable
fun DualFrameOverlay(
    layout: DualLayout,
    landscape: Boolean,
    cropShapes: Boolean,
    ratioOverride: Float? = null,
    onChange: (DualLayout) -> Unit
) {
    // rememberUpdatedState lets gesture handlers keyed only on pw and ph read the newest layout
    // and callback without restarting the gesture.
    val currentLayout by rememberUpdatedState(layout)
    val onChangeState by rememberUpdatedState(onChange)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val cw = with(density) { maxWidth.toPx() }
        val ch = with(density) { maxHeight.toPx() }
        val ratio = ratioOverride ?: (if (landscape) 16f / 9f else 9f / 16f)

        // Fits the largest rectangle of the given ratio into the box; e.g. a 1080x1920 box with
        // ratio 16/9 gives pw 1080 and ph 607.5.
        val pw = minOf(cw, ch * ratio)
        val ph = pw / ratio
        val rect = layout.rect(ratio)

        val lw = rect.wf * pw
        val lh = rect.hf * ph
        // Adds the letterbox margin to the frame's centre inside the content and subtracts half
        // its size; e.g. cw 1080, pw 1080, cx 0.5 and lw 324 give left 378.
        val left = (cw - pw) / 2f + rect.cx * pw - lw / 2f
        val top = (ch - ph) / 2f + rect.cy * ph - lh / 2f

        Box(
            Modifier
                .offset { IntOffset(left.roundToInt(), top.roundToInt()) }
                .size(with(density) { lw.toDp() }, with(density) { lh.toDp() })
                .pointerInput(pw, ph) {
                    // Pixel deltas become fractions of the content size before normalized(ratio)
                    // is applied, and consuming the change keeps parent gestures from also
                    // reacting.
                    detectDragGestures { change, drag ->
                        change.consume()
                        val l = currentLayout
                        onChangeState(
                            l.copy(cx = l.cx + drag.x / pw, cy = l.cy + drag.y / ph)
                                .normalized(ratio)
                        )
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Formwechsel-Tippfläche (oben rechts), nicht an das Ziehen (unten rechts) gekoppelt
            if (cropShapes) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(40.dp)
                        .clickable {
                            // Cycles the shape through 0, 1, 2 and back to 0.
                            onChangeState(currentLayout.withShape((currentLayout.shape + 1) % 3, ratio))
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // sichtbarer Hinweis: Symbol der aktuellen Form wechselt beim Tippen
                    val symbols = listOf("▭", "◻", "○")
                    // coerceIn keeps an out-of-range shape from indexing past the three symbols.
                    Text(
                        text = symbols[layout.shape.coerceIn(0, 2)],
                        color = Color.White.copy(alpha = 0.7f),
                        style = TextStyle(
                            fontSize = 20.sp,
                            shadow = Shadow(color = Color.Black.copy(alpha = 0.5f), blurRadius = 4f)
                        )
                    )
                }
            }
            // Resize-Tippfläche (unten rechts): diagonal ziehen
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(40.dp)
                    .pointerInput(pw, ph) {
                        detectDragGestures { change, drag ->
                            change.consume()
                            // aus der aktuellen Geometrie ableiten (nicht gefangene Alt-Werte)
                            val l = currentLayout
                            val cur = l.rect(ratio)
                            // Ratio of height fraction to width fraction, used to turn vertical
                            // drag into an equal width change.
                            val aspectPxVsNorm = cur.hf / cur.wf
                            val dw = drag.x / pw + (drag.y / (ph * aspectPxVsNorm))
                            // The summed delta is halved; e.g. wf 0.3, pw 1080 and a 54 px
                            // horizontal drag give dw 0.05 and a new width of 0.325.
                            onChangeState(l.resized(l.rect(ratio).wf + dw / 2f, ratio))
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // Shadow-Pass: halbtransparente schwarze Kopie liegt unter dem weißen Icon
                // und macht es auf hellem Bild sichtbar
                Icon(
                    painterResource(R.drawable.ic_resize), null,
                    Modifier.size(27.dp),
                    tint = Color.Black.copy(alpha = 0.25f)
                )
                // Only this foreground icon carries a content description, so accessibility
                // services announce the resize handle once.
                Icon(
                    painterResource(R.drawable.ic_resize), stringResource(R.string.dual_resize),
                    Modifier.size(22.dp),
                    tint = Color.White.copy(alpha = 0.6f)
                )
            }
        }
    }
}
