package de.lanrara.takecam

import java.io.File
import java.io.IOException
import java.util.Locale

/** Verwaltet alle Klapp-Projekte: anlegen, auflisten, öffnen, löschen, umbenennen (Name-Metadaten). */
class ProjectRepository(private val root: File) {

    init {
        root.mkdirs()
    }

    /** Vorschau-Metadaten eines Projekts für die Start-Kacheln. */
    data class Summary(
        val id: String,      // Ordnername, z. B. p_001
        val name: String,    // Anzeigename (z. B. "Projekt 4")
        val takeCount: Int,
        val totalDurationMs: Long,
        val rotation: Int?,
        val createdAt: Long,  // Epoch-ms – für die Sortierung (älteste zuerst)
        val exportedAt: Long?,// Epoch-ms des letzten Exports (null = noch nicht exportiert)
        /** Erstes Take – als Kachel-Vorschau des Projekts. */
        val firstTake: File? = null,
        /** Thumbnail-/Poster-Bild des Projekts. */
        val thumbFile: File? = null,
    )

    /** Angelegte Projekte, sortiert nach Erstellzeitpunkt, dann nach ID. */
    fun list(): List<Summary> =
        projectDirs().map { ProjectStore(it) }.map { ps ->
            Summary(
                id = ps.id,
                name = ps.name,
                takeCount = ps.takes.size,
                totalDurationMs = ps.totalDurationMs,
                rotation = ps.rotation,
                createdAt = ps.createdAt,
                exportedAt = ps.exportedAt,
                firstTake = ps.takeFiles().firstOrNull(),
                thumbFile = ps.thumbFile(),
            )
        }.sortedWith(compareBy({ it.createdAt }, { it.id }))

    /** Wie [list], aber in der per [saveOrder] abgespeicherten Tile-Anordnung. */
    fun listOrdered(): List<Summary> = arrange(list(), readOrder())

    /** Speichert die Tile-Anordnung (Projekt-IDs in Reihenfolge). */
    fun saveOrder(ids: List<String>) {
        try {
            // A failed write is ignored; the previous order file stays as it was.
            File(root, ORDER_FILE).writeText(ids.filter(::isValidId).joinToString("\n"))
        } catch (_: IOException) {
        }
    }

    private fun readOrder(): List<String> = try {
        val f = File(root, ORDER_FILE)
        // A missing file means no saved order; lines are trimmed and invalid IDs dropped.
        if (f.isFile) f.readLines().map { it.trim() }.filter(::isValidId) else emptyList()
    } catch (_: IOException) {
        emptyList()
    }

    fun open(id: String): ProjectStore? {
        if (!isValidId(id)) return null
        val dir = File(root, id)
        return if (dir.isDirectory) ProjectStore(dir) else null
    }

    /** Legt ein neues Projekt mit dem angegebenen (ggf. bereits vergebenen) Namen an. */
    fun create(name: String, now: Long = System.currentTimeMillis()): ProjectStore =
        ProjectStore.create(File(root, nextId()), name, now)

    fun delete(id: String): Boolean {
        if (!isValidId(id)) return false
        val dir = File(root, id)
        return dir.isDirectory && dir.deleteRecursively()
    }

    /** Nächster Standard-Name für ein frisches Projekt ("Projekt 1", "Projekt 2", …). */
    fun nextDefaultName(): String {
        // Only names that are exactly "Projekt <n>" count; "Projekt 2", "Projekt 9" and "Film"
        // give "Projekt 10".
        val next = (list().mapNotNull {
            Regex("Projekt (\\d+)").matchEntire(it.name)?.groupValues?.get(1)?.toIntOrNull()
        }.maxOrNull() ?: 0) + 1
        return "Projekt $next"
    }

    /**
     * Übernimmt ein altes Projektverzeichnis als neues Projekt, sofern dort Takes liegen.
     * Ist es leer, wird das alte Verzeichnis gelöscht; scheitert das Verschieben (anderes Laufwerk),
     * wird es kopiert und erst nach der ganzen Kopie gelöscht.
     */
    fun migrateLegacy(legacyDir: File) {
        if (!legacyDir.exists()) return
        if (ProjectStore(legacyDir).takes.isEmpty()) {
            legacyDir.deleteRecursively()
            return
        }
        val target = File(root, nextId())
        if (!legacyDir.renameTo(target)) {
            try {
                legacyDir.copyRecursively(target)
            } catch (_: IOException) {
                target.deleteRecursively()   // no half copy; the old folder stays for the next start
                return
            }
            legacyDir.deleteRecursively()
        }
        // The moved folder is already listed under its old name, so it is excluded; otherwise its
        // own "Projekt N" would raise the number.
        ProjectStore(target).rename(nextDefaultNameExcluding(target.name))
    }

    private fun nextDefaultNameExcluding(id: String): String {
        val next = (projectDirs()
            .filter { it.name != id }
            .mapNotNull {
                Regex("Projekt (\\d+)").matchEntire(ProjectStore(it).name)?.groupValues?.get(1)?.toIntOrNull()
            }
            .maxOrNull() ?: 0) + 1
        return "Projekt $next"
    }

    private fun projectDirs(): List<File> =
        root.listFiles()?.filter { it.isDirectory && isValidId(it.name) } ?: emptyList()

    private fun nextId(): String {
        // Gaps are never reused: with p_003 and p_012 present, the next ID is p_013. Past 999 the
        // ID simply grows to p_1000, which still matches.
        val next = (projectDirs().mapNotNull { number(it.name) }.maxOrNull() ?: 0) + 1
        return "p_%03d".format(Locale.ROOT, next)
    }

    /** Zahlenteil einer Ordnerkennung ("p_007" → 7); null bei fremden Ordnern. */
    private fun number(id: String): Int? =
        Regex("p_(\\d+)").matchEntire(id)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Only "p_" followed by digits passes, so an ID can never contain a separator or name a path
     * outside root.
     */
    private fun isValidId(id: String): Boolean = number(id) != null

    companion object {
        private const val ORDER_FILE = "order.txt"

        /**
         * Sortierung der Start-Ansicht: gespeicherte Anordnung; noch nicht eingeordnete
         * Projekte erscheinen oben (neueste zuerst). Projekte mit Export landen als zweiter
         * Block hinten; unbekannte gespeicherte IDs werden ignoriert.
         */
        fun arrange(all: List<Summary>, saved: List<String>): List<Summary> {
            val byId = all.associateBy { it.id }
            // Duplicates in the saved order keep only their first position, and IDs with no
            // matching project drop out.
            val ordered = saved.distinct().mapNotNull { byId[it] }
            val known = ordered.map { it.id }.toSet()
            // Projects missing from the saved order go on top, newest first; equal timestamps fall
            // back to the higher ID first.
            val fresh = all.filterNot { it.id in known }
                .sortedWith(compareByDescending<Summary> { it.createdAt }.thenByDescending { it.id })
            val combined = fresh + ordered
            // Exportierte nach hinten; stabile Sortierung behält darin die bisherige Reihenfolge.
            return combined.sortedBy { it.exportedAt != null }
        }
    }
}
