package de.lanrara.takecam

import java.io.File

/** Ein Take im Editor: Quelle, Miniatur und getrimmter Bereich (alle Zeiten in ms). */
class EditorTake(
    val file: File,
    val thumb: File,
    /** Angezeigte Dauer — entspricht im ungetrimmten Zustand `fullMs`. */
    val durationMs: Long,
    /** Volle Quellen-Spieldauer. */
    val fullMs: Long = durationMs,
    /** Trim-Marken im Quellenvideo. */
    val startMs: Long = 0L,
    val endMs: Long = fullMs,
    /** Einpass-Modus. */
    val fit: Int = 0,
    /** Drehung. */
    val rotation: Int = 0,
)
