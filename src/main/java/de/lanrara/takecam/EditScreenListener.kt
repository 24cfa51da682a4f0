/*
 * Mirrors ExoPlayer callbacks into Compose state holders: the video aspect ratio, the playing flag
 * and, once playback ends, the end position and a cleared end limit.
 */
package de.lanrara.takecam

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

internal class EditScreenListener(
    private val aspect: MutableFloatState,
    private val playing: MutableState<Boolean>,
    private val takesNow: State<List<EditorTake>>,
    private val posMs: MutableFloatState,
    private val limitEnd: MutableState<Long?>,
) : Player.Listener {

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            // Aspect is display width over height, so 1440×1080 with pixel ratio 4/3 gives
            // 1920/1080 ≈ 1.78; zero sizes are skipped.
            aspect.floatValue = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            // Am Ende steht die Position auf der Gesamtdauer aller Takes.
            posMs.floatValue = takesNow.value.fold(0L) { acc, it -> acc + it.durationMs }.toFloat()
            // No end limit is kept once playback has ended.
            limitEnd.value = null
        }
    }
}
