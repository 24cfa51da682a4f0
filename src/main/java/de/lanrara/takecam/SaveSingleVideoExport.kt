/*
 * Saves a single video file to the gallery in singleTargetFolder(), passing null instead of a take
 * number.
 */
package de.lanrara.takecam

import android.app.Application

import java.io.File

internal suspend fun TakeViewModel.saveSingleVideoExport(file: File): Exporter.Saved =
    Exporter.saveToGallery(getApplication<Application>(), file, singleTargetFolder(), null)
