/*
 * Sets or clears the single-folder entry in preferences the caller is already editing.
 */
package de.lanrara.takecam

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun SettingsStore.editSingleFolder(
    preferences: MutablePreferences,
    value: String?,
) {
    // A null value removes the key.
    if (value == null) {
        preferences.remove(singleFolderKey)
    } else {
        preferences[singleFolderKey] = value
    }
}
