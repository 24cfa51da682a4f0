package de.lanrara.takecam

/** Standard-Ablageorte (relative Pfade im gemeinsamen Speicher), solange kein Ordner gewählt ist. */
object Project {
    const val DEFAULT_VIDEO_FOLDER = "Movies/TakeCam"
    const val DEFAULT_PHOTO_FOLDER = "Pictures/TakeCam"
    const val DEFAULT_SINGLE_FOLDER = "Movies/TakeCam"
}
