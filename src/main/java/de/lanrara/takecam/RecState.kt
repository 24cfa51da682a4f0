package de.lanrara.takecam

/** Zustandsautomat der Klappen-Aufnahme. */
enum class RecState { Idle, Starting, Recording, Stopping }
