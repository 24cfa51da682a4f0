package de.lanrara.takecam

import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A project = a folder with numbered MP4 takes + cached metadata.
 *
 * `project.json` holds the project name, timestamps, the project rotation and an ordered list
 * of takes (filename, duration, play window, fit, rotation). Opening a project never probes
 * videos; an unreadable json opens the project with no takes.
 */
class ProjectStore(private val dir: File) {

    data class Take(
        val file: String,
        val durationMs: Long,
        /** Play window; `durationMs` stays the FULL decoded length. */
        val trimStartMs: Long = 0,
        val trimEndMs: Long = durationMs,
        /** How the take fills the project frame, 0..2. */
        val fit: Int = 0,
        /** 90°-steps clockwise this take is turned. */
        val rotation: Int = 0,
    ) {
        val playMs: Long get() = trimEndMs - trimStartMs
        val isTrimmed: Boolean get() = trimStartMs > 0 || trimEndMs < durationMs
    }

    /** A take's file with its play window, fit and rotation. */
    data class Clip(
        val file: File,
        val startMs: Long,
        val endMs: Long,
        /** The take's full decoded length. */
        val fullMs: Long,
        val fit: Int = 0,
        val rotation: Int = 0,
    ) {
        /** Trimmed = window narrower than what the file decodes. */
        val isTrimmed: Boolean get() = startMs > 0 || endMs < fullMs
    }

    /** Edit state: takes (order = play order) + project rotation. */
    class Snapshot(val takes: List<Take>, val rotation: Int?)

    val id: String get() = dir.name

    private val takeList = mutableListOf<Take>()
    /**
     * A copy: callers cannot change the list without going through the methods that save.
     */
    val takes: List<Take> get() = takeList.toList()

    /** Creation stamp (epoch ms); set by create() or read from json. */
    var createdAt: Long = 0L
        private set
    /** When the last export of this project finished (epoch ms); null = never / invalidated. */
    var exportedAt: Long? = null
        private set
    /** Project display name (from json, else the folder name). */
    var name: String = dir.name
        private set
    /** Project-level frame rotation in degrees; null = not chosen yet. */
    var rotation: Int? = null
        private set

    /** Play length of all takes (trim windows applied). */
    val totalDurationMs: Long get() = takeList.sumOf { it.playMs }

    fun snapshot() = Snapshot(takeList.toList(), rotation)
    fun restore(snapshot: Snapshot) {
        takeList.clear()
        takeList.addAll(snapshot.takes)
        rotation = snapshot.rotation
        exportedAt = null   // export state is derived - never trust the snapshot side copy
        thumbFile().delete() // the first take may have changed
        save()
    }

    private val jsonFile: File get() = File(dir, "project.json")

    init {
        dir.mkdirs()
        load()
    }

    fun takeFiles(): List<File> = takes.map { File(dir, it.file) }

    fun takeClips(): List<Clip> =
        takes.map { Clip(File(dir, it.file), it.trimStartMs, it.trimEndMs, it.durationMs, it.fit, it.rotation) }

    /**
     * Set a take's play window. Cuts are metadata only - the file keeps its full length, so
     * [Take.durationMs] never changes here. False if the window is out of range or shorter
     * than [minTrimMs].
     */
    fun setTrim(index: Int, startMs: Long, endMs: Long): Boolean {
        val take = takeList.getOrNull(index) ?: return false
        // Since endMs is at most durationMs and the window is at least min wide, startMs cannot
        // pass durationMs. Duration 800 gives min 400, so 0..300 is rejected.
        if (startMs < 0 || endMs > take.durationMs || endMs - startMs < minTrimMs(take.durationMs)) return false
        takeList[index] = take.copy(trimStartMs = startMs, trimEndMs = endMs)
        exportedAt = null
        save()
        return true
    }

    /** Split take [index] at [atMs] into two tiles - metadata only: both tiles play the SAME
     *  original file with complementary play windows, so nothing is recorded or written here.
     *  Fit and rotation are inherited. False if either half would undercut [minTrimMs] - no
     *  sliver tiles. */
    fun splitTake(index: Int, atMs: Long): Boolean {
        val take = takeList.getOrNull(index) ?: return false
        val min = minTrimMs(take.durationMs)
        // Both halves must be at least min inside the current window. With window 0..3000 and min
        // 500, atMs must lie in 500..2500.
        if (atMs - take.trimStartMs < min || take.trimEndMs - atMs < min) return false
        takeList[index] = take.copy(trimEndMs = atMs)
        // The first half keeps index; the second half goes right after it.
        takeList.add(index + 1, take.copy(trimStartMs = atMs))
        exportedAt = null
        if (index == 0) thumbFile().delete()   // a new first tile → the project thumb rebuilds
        save()
        return true
    }

    /** Set a take's fit mode, clamped to 0..2. */
    fun setFit(index: Int, fit: Int): Boolean {
        val take = takeList.getOrNull(index) ?: return false
        takeList[index] = take.copy(fit = fit.coerceIn(0, 2))
        exportedAt = null
        save()
        return true
    }

    /** Turn a take 90° clockwise. */
    fun rotateTake(index: Int): Boolean {
        val take = takeList.getOrNull(index) ?: return false
        // Cycles 0, 90, 180, 270, then back to 0.
        takeList[index] = take.copy(rotation = (take.rotation + 90) % 360)
        exportedAt = null
        save()
        return true
    }

    fun lastTakeFile(): File? = takes.lastOrNull()?.let { File(dir, it.file) }

    /** Per-take filmstrip thumbnail file. */
    fun takeThumbFile(take: File) = File(dir, "thumb_${take.nameWithoutExtension}_l.jpg")

    fun nextTakeFile(): File {
        val maxFile = (dir.listFiles() ?: emptyArray())
            .map { it.name }
            .plus(takeList.map { it.file })
            .mapNotNull { number(it) }
            .maxOrNull() ?: 0
        // Three digits is a minimum width: after 999 the name becomes take_1000.mp4, which
        // number() still parses.
        return File(dir, "take_%03d.mp4".format(Locale.ROOT, maxFile + 1))
    }

    fun addTake(file: File, durationMs: Long, index: Int = takeList.size) {
        // Out-of-range positions clamp to front or end.
        val pos = index.coerceIn(0, takeList.size)
        takeList.add(pos, Take(file.name, durationMs))
        exportedAt = null
        if (pos == 0) thumbFile().delete()   // new/prepended first take → first frame changed
        save()
    }

    /** Move one take within the list. Metadata only - files keep their numbers. */
    fun moveTake(from: Int, to: Int): Boolean {
        if (from !in takeList.indices || to !in takeList.indices) return false
        if (from == to) return true
        // `to` is the final position after removal: moving 0 to 2 in [A,B,C] gives [B,C,A].
        takeList.add(to, takeList.removeAt(from))
        exportedAt = null
        thumbFile().delete()   // position 0 may have changed → its frame with it
        save()
        return true
    }

    /** Everything needed to undo a delete that hasn't been finalized yet. */
    data class PendingDelete(val take: Take, val index: Int, val rotationBefore: Int?)

    /** Remove the take at [index] from the list - soft: the file stays on disk until
     *  [finalizeDelete]. */
    fun removeTakeAt(index: Int): PendingDelete? {
        if (index !in takeList.indices) return null
        /**
         * Captures the rotation before it may be nulled below, so undo can bring it back.
         */
        val pending = PendingDelete(takeList.removeAt(index), index, rotation)
        if (takeList.isEmpty()) rotation = null   // no takes left → rotation unset
        exportedAt = null
        thumbFile().delete()   // position 0 may have changed → its frame with it
        save()
        return pending
    }

    /** Re-insert a pending delete's take; the rotation comes back if the list was empty.
     *  False when the file is already gone or the take is back in the list. */
    fun undoDelete(pending: PendingDelete): Boolean {
        if (!File(dir, pending.take.file).isFile) return false
        // Data-class equality compares every field, so a split sibling sharing the file but with
        // another window does not block the re-insert.
        if (takeList.any { it == pending.take }) return false
        // removeTakeAt nulls the rotation only when the list became empty, so it is restored only
        // in that same case.
        if (takeList.isEmpty()) rotation = pending.rotationBefore
        // The list may have shrunk since the delete; the index is clamped to the end.
        takeList.add(pending.index.coerceIn(0, takeList.size), pending.take)
        exportedAt = null
        thumbFile().delete()
        save()
        return true
    }

    /** Really unlink the take's mp4 + film thumb - unless a take in the list still
     *  references the file. */
    fun finalizeDelete(pending: PendingDelete) {
        // Compares by file name only: any remaining tile on the same file keeps the mp4 alive.
        if (takeList.any { it.file == pending.take.file }) return   // restored - never unlink
        val f = File(dir, pending.take.file)
        f.delete()
        takeThumbFile(f).delete()
    }

    fun removeLastTake(): Boolean {
        // No soft step here: the file is unlinked at once and this removal cannot be undone.
        val removed = takeList.removeLastOrNull() ?: return false
        // Only unlink mp4/thumb while no remaining take references this filename - split
        // tiles share one file.
        if (takeList.none { it.file == removed.file }) {
            File(dir, removed.file).delete()
            takeThumbFile(File(dir, removed.file)).delete()
        }
        if (takeList.isEmpty()) rotation = null   // no takes left → rotation unset
        exportedAt = null
        save()
        return true
    }

    /**
     * Move or copy a source take INTO this project's sequence as a byte copy (never
     * re-encoded). The copy becomes the next `take_NNN.mp4`.
     *
     * With [keepSource] true the source take stays in the source project; otherwise it is
     * removed there after a verified copy. [takeIndex] disambiguates takes that share a file
     * name. Returns false - touching nothing on disk - for a same-project move, a missing or
     * vanished source file, or a failed or short copy.
     */
    fun moveTakeFrom(source: ProjectStore, takeFileName: String, index: Int, keepSource: Boolean = false, takeIndex: Int? = null): Boolean {
        if (source.dir.canonicalPath == dir.canonicalPath) return false
        // takeIndex wins only when it points at a take with this exact file name. Split tiles
        // share one file, so otherwise the first take with that name is used.
        val sourceIndex = if (takeIndex != null && source.takeList.getOrNull(takeIndex)?.file == takeFileName)
            takeIndex else source.takeList.indexOfFirst { it.file == takeFileName }
        if (sourceIndex < 0) return false
        val sourceTake = source.takeList[sourceIndex]   // trim, fit and rotation carry over
        val srcFile = File(source.dir, sourceTake.file)
        if (!srcFile.isFile) return false
        val inheritRotation = source.rotation   // adopt the source's rotation if ours is still null
        // Numbers come from files on disk and from names in the list, so a listed take whose file
        // is gone still holds its number. Disk take_001 and take_003 plus listed take_004 gives
        // take_005.
        val dest = nextTakeFile()
        try {
            srcFile.copyTo(dest)   // byte copy - never re-encoded
        } catch (e: Exception) {
            dest.delete(); return false   // mid-copy I/O failure - no partial take_NNN.mp4
        }
        // A length mismatch is treated like a failed copy, so no short take enters the list.
        if (dest.length() != srcFile.length()) { dest.delete(); return false }   // truncated/short copy
        val pos = index.coerceIn(0, takeList.size)
        // Inherit the SOURCE take's trim so a trimmed take keeps its cut window - the copy
        // holds the WHOLE file, duration unchanged. Per-take fit and rotation travel with the
        // take. exportedAt is derived - a copy never drags it.
        takeList.add(pos, sourceTake.copy(file = dest.name))
        // A project with its own rotation keeps it; only a null rotation adopts the source's.
        if (rotation == null) rotation = inheritRotation
        exportedAt = null
        thumbFile().delete()   // prepended/inserted take may change the first frame
        save()
        if (!keepSource) {
            // Copy-then-delete: unlink the source ONLY after a verified copy
            // (never delete-first - the take is never lost).
            val detached = source.removeTakeAt(sourceIndex)   // soft-detach: file+thumb stay
            // finalizeDelete unlinks nothing while another tile in the source still names the same
            // file, so moving one split tile leaves its sibling playable.
            if (detached != null) source.finalizeDelete(detached)   // now unreferenced → really unlink
        }
        return true
    }

    /** Set the project frame rotation. */
    fun setRotation(value: Int?) {
        rotation = value
        exportedAt = null   // the export's frame follows the project rotation
        save()
    }

    /** Rename a project. Trims; ignores blank input. */
    fun rename(newName: String) {
        val trimmed = newName.trim()
        if (trimmed.isEmpty()) return
        name = trimmed
        save()
    }

    /** Stamp a successful export. */
    fun markExported(timeMs: Long = System.currentTimeMillis()) {
        exportedAt = timeMs
        save()
    }

    /** Remove every take (files + thumbnails) and reset extras, keeping the project itself. */
    fun clear() {
        takeList.clear()
        rotation = null
        exportedAt = null
        // numbered take mp4s and every thumbnail
        (dir.listFiles() ?: emptyArray())
            .filter { number(it.name) != null || it.name.startsWith("thumb") }
            .forEach { it.delete() }
        save()
    }

    /**
     * Housekeeping: delete the import temp and ORPHAN take files (numbered mp4s not
     * referenced by project.json), then drop takes whose file has vanished from the list.
     */
    fun cleanupOrphans() {
        importTempFile().delete()
        // Built from the list before vanished takes are pruned below, so a listed file is never
        // deleted as an orphan.
        val known = takes.map { it.file }.toSet()
        (dir.listFiles() ?: emptyArray())
            .filter { number(it.name) != null && it.name !in known }
            .forEach { it.delete() }
        // takes whose file vanished drop out of the list, so nothing can operate on /
        // persist a stale reference
        if (takeList.removeAll { !File(dir, it.file).exists() }) {
            if (takeList.isEmpty()) rotation = null   // no takes left → rotation unset
            exportedAt = null
            save()
        }
    }

    /** Where an incoming import streams to before it becomes a take. */
    fun importTempFile() = File(dir, "import.part")

    /** Project cover thumbnail (first frame). */
    fun thumbFile() = File(dir, "thumb.jpg")

    /** True if the folder holds any `take_*` file, registered in the list or not. */
    fun hasAnyTakeFile(): Boolean {
        // Any take_ prefix counts, including names number() would not parse.
        return dir.listFiles { f -> f.name.startsWith("take_") }?.any() == true
    }

    /**
     * toIntOrNull yields null for a number too large for Int, so such a name is ignored.
     */
    private fun number(name: String): Int? =
        Regex("""take_(\d+)\.mp4""").matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()

    private fun load() {
        takeList.clear()
        rotation = null
        exportedAt = null
        name = dir.name
        createdAt = 0L
        if (jsonFile.exists()) {
            // Fallback only: a createdAt field in the json overrides it.
            createdAt = jsonFile.lastModified()   // best-effort timestamp when json lacks one
            try {
                val root = JSONObject(jsonFile.readText())
                // A blank stored name falls back to the folder name.
                name = root.optString("name", dir.name).ifBlank { dir.name }
                createdAt = root.optLong("createdAt", createdAt)
                // isNull is true both for a JSON null and for a missing key, so an absent field
                // reads as null.
                exportedAt = if (root.isNull("exportedAt")) null else root.getLong("exportedAt")
                rotation = if (root.isNull("rotation")) null else root.getInt("rotation")
                // A missing takes array or a missing file or durationMs below throws JSONException
                // and drops every take.
                val arr = root.getJSONArray("takes")
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    val dur = e.getLong("durationMs")
                    // Metadata trusted → no file probing at open. Trim window from json;
                    // missing/invalid window = full take.
                    var s = e.optLong("trimStartMs", 0)
                    var en = e.optLong("trimEndMs", dur)
                    // An empty or out-of-range window resets to the full take. minTrimMs is not
                    // applied on load.
                    if (s < 0 || en > dur || en <= s) { s = 0; en = dur }
                    // fit: missing field = 0.
                    // rotation: missing/sloppy field snaps to 0|90|180|270.
                    val rot = (e.optInt("rot", 0) / 90 * 90).mod(360)
                    takeList.add(Take(e.getString("file"), dur, s, en, e.optInt("fit", 0).coerceIn(0, 2), rot))
                }
            } catch (e: JSONException) {
                takeList.clear()   // corrupt json: the project still opens, without takes
                rotation = null
                exportedAt = null
            }
        }
    }

    private fun save() {
        val arr = JSONArray()
        takeList.forEach {
            arr.put(
                JSONObject().put("file", it.file).put("durationMs", it.durationMs)
                    .put("trimStartMs", it.trimStartMs).put("trimEndMs", it.trimEndMs)
                    .put("fit", it.fit).put("rot", it.rotation)
            )
        }
        val root = JSONObject()
            .put("name", name)
            .put("createdAt", createdAt)
            .put("exportedAt", exportedAt ?: JSONObject.NULL)
            .put("rotation", rotation ?: JSONObject.NULL)
            .put("takes", arr)
        val tmp = File(dir, "project.json.tmp")
        tmp.writeText(root.toString())
        // A failed rename is retried after deleting the old json.
        if (!tmp.renameTo(jsonFile)) {   // atomic on the same fs; fallback: delete old, rename again
            jsonFile.delete()
            tmp.renameTo(jsonFile)
        }
    }

    companion object {
        /** Shortest allowed play window: 0.5 s, shrinking for very short takes. */
        fun minTrimMs(durationMs: Long) = minOf(500L, durationMs / 2)

        fun create(dir: File, name: String, createdAt: Long) = ProjectStore(dir).also {
            // Blank input falls back to the folder name, as in load.
            it.name = name.trim().ifEmpty { dir.name }
            it.createdAt = createdAt
            it.save()
        }
    }
}
