/*
 * Saves an exported cache file to the gallery in the model's videoFolder, passing exportTakeNumber
 * along with it.
 */
package de.lanrara.takecam

import android.app.Application

import java.io.File

internal suspend fun TakeViewModel.saveToGalleryExport(cacheFile: File): Exporter.Saved {
    return Exporter.saveToGallery(
        getApplication<Application>(),
        cacheFile,
        videoFolder,
        exportTakeNumber,
    )
}
