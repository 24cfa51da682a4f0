/*
 * Sets or clears the video folder entry in preferences the caller is already editing.
 */
package de.lanrara.takecam

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun SettingsStore.editVideoFolder(
    preferences: MutablePreferences,
    value: String?,
) {
    // A null value removes the key.
    if (value == null) {
        preferences.remove(videoFolderKey)
    } else {
        preferences[videoFolderKey] = value
    }
}
