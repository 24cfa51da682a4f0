package de.lanrara.takecam

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Lädt das Vorschaubild eines Takes. */
fun loadTakeBitmap(take: EditorTake): ImageBitmap? =
    Thumbnails.load(take.file, take.thumb, 960)?.asImageBitmap()
