/*
 * Persists app settings in one Preferences DataStore named "settings" and exposes each one as a
 * Flow that applies a default when its key is absent. Every setter writes through a single edit
 * transaction, so the matching Flow emits the new value afterwards. Folder setters trim their
 * input and store a project default instead of a blank name. The mode order is stored as
 * comma-joined integers, and parseModeOrder normalizes such text against DEFAULT_MODE_ORDER.
 */
package de.lanrara.takecam

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Standard-Reihenfolge aller Moduswahl-Einträge. */
val DEFAULT_MODE_ORDER: List<Int> = listOf(
    0,
    1,
    3,
    2,
)

/**
 * Liest eine gespeicherte Reihenfolge strukturell gegen die bekannten Modi: unbekannte Werte werden
 * verworfen, fehlende Modi hinten angehängt — so überlebt die Reihenfolge neue Modi.
 */
fun parseModeOrder(text: String?): List<Int> {
    // Example: "3, 9,x,3,0" splits and trims to 3,9,3,0 ("x" is dropped), keeps 3,3,0 after the
    // filter and 3,0 after distinct. A null text gives an empty list here.
    val saved = text
        ?.split(",")
        ?.mapNotNull { it.trim().toIntOrNull() }
        ?.filter { it in DEFAULT_MODE_ORDER }
        ?.distinct()
        .orEmpty()
    // Missing modes keep their default order, so the example yields 3,0,1,2, and null or empty
    // text yields exactly DEFAULT_MODE_ORDER.
    val missing = DEFAULT_MODE_ORDER.filterNot { it in saved }
    return saved + missing
}

// DataStore-Instanz an einen Prozess-/Kontext-Einmalpunkt gekoppelt
internal val Context.dataStore by preferencesDataStore(name = "settings")

/**
 * All flows map the same DataStore data stream without distinctUntilChanged, so an edit to any key
 * makes every flow emit again, even if its own value did not change.
 */
class SettingsStore(private val context: Context) {
    val mirrorFrontKey = booleanPreferencesKey("mirror_front")
    // Mirroring the front camera defaults to true while the key is unset.
    val mirrorFront: Flow<Boolean> = context.dataStore.data.map { it[mirrorFrontKey] ?: true }
    private val openLastProjectKey = booleanPreferencesKey("open_last_project")
    private val lastProjectIdKey = stringPreferencesKey("last_project_id")

    val openLastProject: Flow<Boolean> = context.dataStore.data.map { it[openLastProjectKey] ?: false }
    // Emits null both before any project id is stored and after clearLastProjectId removes the
    // key.
    val lastProjectId: Flow<String?> = context.dataStore.data.map { it[lastProjectIdKey] }

    private val startInPhotoKey = booleanPreferencesKey("start_in_photo")
    val startInPhoto: Flow<Boolean> = context.dataStore.data.map { it[startInPhotoKey] ?: false }

    private val askOnStartKey = booleanPreferencesKey("ask_on_start")
    val askOnStart: Flow<Boolean> = context.dataStore.data.map { it[askOnStartKey] ?: false }

    private val deleteAfterExportKey = booleanPreferencesKey("delete_after_export")
    val deleteAfterExport: Flow<Boolean> =
        context.dataStore.data.map { it[deleteAfterExportKey] ?: false }

    private val modeOrderKey = stringPreferencesKey("mode_order")
    // Unlike parseModeOrder, this does no trimming, filtering of unknown modes or filling in of
    // missing ones. An unset key gives an empty list, and an entry such as " 2" is dropped because
    // it does not parse as an int.
    val modeOrder: Flow<List<Int>> = context.dataStore.data.map { p ->
        p[modeOrderKey]?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList()
    }

    val blurFillKey = booleanPreferencesKey("blur_fill")
    // Blur fill defaults to true, unlike most other boolean settings here.
    val blurFill: Flow<Boolean> = context.dataStore.data.map { it[blurFillKey] ?: true }

    val previewOnDeleteKey = booleanPreferencesKey("preview_on_delete")
    val previewOnDelete: Flow<Boolean> =
        context.dataStore.data.map { it[previewOnDeleteKey] ?: false }

    suspend fun setOpenLastProject(value: Boolean) {
        context.dataStore.edit { it[openLastProjectKey] = value }
    }

    suspend fun setLastProjectId(id: String) {
        context.dataStore.edit { it[lastProjectIdKey] = id }
    }

    suspend fun clearLastProjectId() {
        // Removing the key, rather than writing an empty string, is what lets lastProjectId emit
        // null again.
        context.dataStore.edit { it.remove(lastProjectIdKey) }
    }

    suspend fun setStartInPhoto(value: Boolean) {
        context.dataStore.edit { it[startInPhotoKey] = value }
    }

    suspend fun setAskOnStart(value: Boolean) {
        context.dataStore.edit { it[askOnStartKey] = value }
    }

    suspend fun setDeleteAfterExport(value: Boolean) {
        context.dataStore.edit { it[deleteAfterExportKey] = value }
    }

    suspend fun setModeOrder(order: List<Int>) {
        // For example, [3,0,1,2] is stored as "3,0,1,2", the format that both modeOrder and
        // parseModeOrder read back.
        context.dataStore.edit { it[modeOrderKey] = order.joinToString(",") }
    }

    suspend fun setBlurFill(value: Boolean) {
        context.dataStore.edit { it[blurFillKey] = value }
    }

    suspend fun setPreviewOnDelete(value: Boolean) {
        context.dataStore.edit { it[previewOnDeleteKey] = value }
    }

    suspend fun setMirrorFront(value: Boolean) {
        context.dataStore.edit { it[mirrorFrontKey] = value }
    }

    val singleSeparateKey = booleanPreferencesKey("single_separate")
    val singleFolderKey = stringPreferencesKey("single_folder")

    val singleSeparate: Flow<Boolean> =
        context.dataStore.data.map { it[singleSeparateKey] ?: false }
    val singleFolder: Flow<String> =
        context.dataStore.data.map { it[singleFolderKey] ?: Project.DEFAULT_SINGLE_FOLDER }

    suspend fun setSingleSeparate(value: Boolean) {
        context.dataStore.edit { it[singleSeparateKey] = value }
    }

    suspend fun setSingleFolder(value: String) {
        context.dataStore.edit {
            // The trim and fallback run inside the edit, so "  " is stored as
            // DEFAULT_SINGLE_FOLDER and the stored value is never blank.
            val clean = value.trim().ifEmpty { Project.DEFAULT_SINGLE_FOLDER }
            it[singleFolderKey] = clean
        }
    }

    val videoFolderKey = stringPreferencesKey("video_folder")

    val videoFolder: Flow<String> =
        context.dataStore.data.map { it[videoFolderKey] ?: Project.DEFAULT_VIDEO_FOLDER }

    suspend fun setVideoFolder(value: String) {
        context.dataStore.edit {
            // Blank input is stored as DEFAULT_VIDEO_FOLDER, in the same way as for the single
            // folder.
            val clean = value.trim().ifEmpty { Project.DEFAULT_VIDEO_FOLDER }
            it[videoFolderKey] = clean
        }
    }

    private val photoSeparateKey = booleanPreferencesKey("photo_separate")
    val photoFolderKey = stringPreferencesKey("photo_folder")
    val photoSeparate: Flow<Boolean> =
        context.dataStore.data.map { it[photoSeparateKey] ?: false }
    val photoFolder: Flow<String> =
        context.dataStore.data.map { it[photoFolderKey] ?: Project.DEFAULT_PHOTO_FOLDER }

    suspend fun setPhotoSeparate(value: Boolean) {
        context.dataStore.edit { it[photoSeparateKey] = value }
    }

    suspend fun setPhotoFolder(value: String) {
        context.dataStore.edit {
            // Blank input is stored as DEFAULT_PHOTO_FOLDER, in the same way as for the single
            // folder.
            val clean = value.trim().ifEmpty { Project.DEFAULT_PHOTO_FOLDER }
            it[photoFolderKey] = clean
        }
    }

    private val micTypeKey = intPreferencesKey("mic_type")
    private val micAddressKey = stringPreferencesKey("mic_address")
    // Builds one MicChoice from two separately stored keys.
    val mic: Flow<MicChoice> = context.dataStore.data.map {
        // A missing type falls back to the default choice's type, and a missing address to "".
        MicChoice(it[micTypeKey] ?: MicChoice.Default.type, it[micAddressKey] ?: "")
    }

    suspend fun setMic(choice: MicChoice) {
        // Both keys are written in the same edit transaction, so a reader of mic never sees a type
        // from one call paired with an address from another.
        context.dataStore.edit { it[micTypeKey] = choice.type; it[micAddressKey] = choice.address }
    }
}
