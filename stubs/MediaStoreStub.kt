/*
 * Stands in for the device's MediaStore (authority "media") under Robolectric: entries of the
 * images and video collections with DISPLAY_NAME, MIME_TYPE, RELATIVE_PATH, IS_PENDING and
 * DATE_ADDED, inserted, queried, updated and deleted as TakeCam does; each entry's bytes are a
 * file in the cache folder. Queries understand the forms TakeCam passes: one "<column> LIKE ?"
 * and a sort order of numeric columns, ASC or DESC; pending entries are left out, as on a device.
 */
package de.lanrara.takecam.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStub : ContentProvider() {
    private val rows = ConcurrentHashMap<Long, ContentValues>()
    private val ids = AtomicLong()

    override fun onCreate() = true

    private fun file(id: Long) = File(context!!.cacheDir, "media/$id")

    private fun id(uri: Uri) = uri.lastPathSegment?.toLongOrNull() ?: -1

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ids.incrementAndGet()
        rows[id] = ContentValues(values).apply {
            put(MediaColumns._ID, id)
            put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(COLLECTION, uri.toString())
        }
        file(id).apply { parentFile!!.mkdirs() }.createNewFile()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?,
    ) = MatrixCursor(projection).apply {
        rows.values.filter {
            it.getAsString(COLLECTION) == uri.toString() && it.getAsInteger(MediaColumns.IS_PENDING) != 1 &&
                (selection == null || like(args!![0]).matches(it.getAsString(selection.substringBefore(" LIKE ?")).orEmpty()))
        }.sortedWith(order(sort)).forEach { row -> addRow(projection!!.map { row.get(it) }) }
    }

    /** SQL LIKE: % stands for any run of characters, case ignored. */
    private fun like(pattern: String) =
        Regex(pattern.split('%').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)

    private fun order(sort: String?) = sort.orEmpty().split(',').filter { it.isNotBlank() }
        .map { term ->
            val (column, dir) = term.trim().split(' ') + "ASC"
            val sign = if (dir.equals("DESC", true)) -1 else 1
            Comparator<ContentValues> { a, b -> sign * compareValues(a.getAsLong(column), b.getAsLong(column)) }
        }.fold(Comparator<ContentValues> { _, _ -> 0 }) { all, next -> all.then(next) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        rows[id(uri)]?.let { it.putAll(values); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        rows.remove(id(uri))?.let { file(id(uri)).delete(); 1 } ?: 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (!rows.containsKey(id(uri))) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = rows[id(uri)]?.getAsString(MediaColumns.MIME_TYPE)

    private companion object {
        /** The collection an entry was inserted into, e.g. content://media/external/images/media. */
        const val COLLECTION = "collection"
    }
}
