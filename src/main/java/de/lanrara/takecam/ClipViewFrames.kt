package de.lanrara.takecam

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Lädt die Frames eines Takes zu den Zeitpunkten [times]; nicht lesbare Frames bleiben null. */
fun loadClipFrames(take: EditorTake, times: List<Long>): List<ImageBitmap?> =
    Thumbnails.frames(take.file, times).map { it?.asImageBitmap() }
