package de.lanrara.takecam

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Hebt einen [EditScreenListener] ab und gibt den Player frei, sobald der
 *  umschließende DisposableEffect seinen Key verliert bzw. der Composable den
 *  Komposition-Eintrag verlässt. */
internal class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: EditScreenListener,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed before release so no callback writes Compose state after
        // disposal.
        player.removeListener(listener)
        player.release()
    }
}
