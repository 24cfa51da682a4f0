package de.lanrara.takecam

/** Aktive App-Seite. */
enum class Screen { Projects, Camera, Settings, Edit }
