package de.lanrara.takecam

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Lädt eine Bildvorschau für ein Projekt aus dessen erstem Take;
 * null, wenn kein Bild geladen werden konnte.
 */
internal fun ProjectRepository.Summary.loadThumbnail(thumbFile: File): suspend CoroutineScope.() -> ImageBitmap? =
    { Thumbnails.load(firstTake, thumbFile)?.asImageBitmap() }
