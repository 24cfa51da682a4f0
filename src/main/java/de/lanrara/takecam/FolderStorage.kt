/*
 * Wraps Storage Access Framework calls for a user-picked document tree that is kept as a URI
 * string. remember must run first with the picker's tree URI so that a persisted read/write grant
 * exists. isUsable, createFile and label then work from that same string, and forget releases the
 * grant. Every call except remember catches exceptions and reports failure as false, null, the raw
 * string or nothing.
 */
package de.lanrara.takecam

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

/**
 * Speicherort per Android-SAF (Storage Access Framework): der Benutzer
 * wählt einen Ordner (auch SD-Karte / microSD), TakeCam bewahrt ihn als
 * persistierte `content://`-Basis und legt Zieldateien per
 * [DocumentsContract.createDocument] direkt im Ordner an — ohne finale
 * Dateipfade.
 *
 * Hängt die Ablage (Karte abgezogen, Rechte entzogen), liefern die
 * Abfragen "nicht benutzbar" bzw. null statt zu werfen.
 */
object FolderStorage {

    /**
     * Turns a tree URI into the document URI of the tree's root, which the root query and
     * createDocument use as the parent.
     */
    private fun treeDocument(tree: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree)
        )

    /** Behalte den vom Document-Tree-Picker gelieferten Baum (Lesen/Schreiben). */
    fun remember(context: Context, tree: Uri) {
        // Throws if the URI was not granted with persistable flags. The grant then survives app
        // restarts until forget releases it.
        context.contentResolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    }

    /** Gib die persistierten Rechte eines Baums (still) wieder frei. */
    fun forget(context: Context, folder: String?) {
        // A null folder is a no-op.
        if (folder != null) {
            try {
                context.contentResolver.releasePersistableUriPermission(
                    Uri.parse(folder),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (e: Exception) {
                // Schon entzogen — egal.
            }
        }
    }

    /**
     * Ist die Ablage gerade verwendbar? "false", wenn die Schreibrechte
     * fehlen oder der Speicher (Karte) nicht mehr erreichbar ist — nie Wurf.
     */
    fun isUsable(context: Context, folder: String): Boolean {
        return try {
            val tree = Uri.parse(folder)
            // Matching uses exact URI equality, so the string must be the same tree URI that
            // remember persisted.
            val writable = context.contentResolver.persistedUriPermissions
                .any { it.uri == tree && it.isWritePermission }
            if (!writable) return false
            val cursor = context.contentResolver.query(
                treeDocument(tree), arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null
            ) ?: return false
            // The folder is usable only if the root query returns at least one row; an empty
            // cursor gives false.
            cursor.use { it.moveToFirst() }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Anzeigelabel für die UI (Einstellungen): Volume + relativer Pfad,
     * z.B. „Speicher 0000-0000/DCIM". Fällt bei Fehlern auf den rohen
     * Ordner-String zurück.
     */
    fun label(folder: String): String {
        return try {
            // "primary:DCIM" splits at the first colon into volume "primary" and path "DCIM",
            // giving "Interner Speicher/DCIM". An id without a colon yields an empty path, so only
            // the volume label is shown.
            val id = DocumentsContract.getTreeDocumentId(Uri.parse(folder)) // etwa "primary:DCIM" / "0000-0000:Movies/TakeCam"
            val volume = id.substringBefore(':')
            val path = id.substringAfter(':', "")
            val volName = if (volume == "primary") "Interner Speicher" else "Speicher $volume"
            if (path.isEmpty()) volName else "$volName/$path"
        } catch (e: Exception) {
            folder
        }
    }

    /** Lege im Ordner eine Datei an; null, wenn das nicht gelingt. */
    fun createFile(context: Context, folder: String, mime: String, name: String): Uri? {
        return try {
            val tree = Uri.parse(folder)
            // The new document is created directly in the tree's root, not in a subfolder.
            DocumentsContract.createDocument(context.contentResolver, treeDocument(tree), mime, name)
        } catch (e: Exception) {
            null
        }
    }

    /** Lösche eine (unvollständige) Zieldatei im Ordner; Fehler werden ignoriert. */
    fun delete(context: Context, file: Uri) {
        try {
            // Called from saveToFolder's cleanup, where a second exception must not replace the
            // original one that is rethrown.
            DocumentsContract.deleteDocument(context.contentResolver, file)
        } catch (e: Exception) {
            // Datei bleibt dann evtl. übrig.
        }
    }
}
