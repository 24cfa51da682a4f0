/*
 * Wraps the result of Thumbnails.load as a Compose ImageBitmap and passes a null result through.
 */
package de.lanrara.takecam

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

suspend fun loadThumbnailBitmap(take: File, thumb: File): ImageBitmap? {
    return Thumbnails.load(take, thumb, 960)?.asImageBitmap()
}
