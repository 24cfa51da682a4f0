/*
 * Imports a list of video URIs into a project's takes, one after another, starting at a chosen
 * insertion index. For each URI, the video is copied into the project's import temp file on the IO
 * dispatcher and inspected. It is then renamed to the next take file and added, while progress and
 * the ok and failed counts are updated. A final notice reports whether the whole batch, part of it
 * or none of it succeeded.
 */
package de.lanrara.takecam

import android.app.Application
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Vorhandene Videos in ein temporäres File kopieren, umbenennen,
 *  als Take eintragen, index-basiert in die gewünschte Position
 *  einfügen. */
internal suspend fun TakeViewModel.importVideoFiles(
    index: Int,
    target: ProjectStore,
    uris: List<Uri>,
    app: Application,
) {
    // The index is clamped to the take list size, so 7 with 3 takes becomes 3 and appends at the
    // end. position advances after each added take, so the imports keep their input order.
    var position = index.coerceIn(0, target.takes.size)
    var ok = 0
    var failed = 0
    try {
        uris.forEachIndexed { i, uri ->
            importProgress = TakeViewModel.ImportProgress(i + 1, uris.size)
            val tmp = target.importTempFile()
            val info = withContext(Dispatchers.IO) {
                VideoImporter.copyAndInspect(app, uri, tmp)
            }
            if (info == null) {
                failed++
            } else {
                val dest = target.nextTakeFile()
                // If the rename fails, the copy is deleted and counted as failed, and no take is
                // added.
                if (!tmp.renameTo(dest)) {
                    tmp.delete()
                    failed++
                } else {
                    target.addTake(dest, info.durationMs, position++)
                    // Erste Aufnahme ohne eigene Quelle: Sensor-Winkel
                    // des importierten Clips übernehmen.
                    if (target.rotation == null) target.setRotation(info.surfaceRotation)
                    ok++
                    refresh()
                }
            }
        }
    } finally {
        // This runs on cancellation or an exception too, clearing the temp file, the progress and
        // the job state.
        target.importTempFile().delete()
        importProgress = null
        importJob = null
        refresh()
        refreshProjects()
    }
    // This is only reached on normal completion. With an empty URI list both counters stay zero,
    // so import_done is chosen.
    editorNotice = when {
        failed == 0 -> R.string.import_done
        ok == 0 -> R.string.import_failed
        else -> R.string.import_partial
    }
}
