/*
 * Sets or clears the photo folder entry in preferences the caller is already editing.
 */
package de.lanrara.takecam

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun SettingsStore.editPhotoFolder(
    preferences: MutablePreferences,
    value: String?,
) {
    // A null value removes the key.
    if (value == null) {
        preferences.remove(photoFolderKey)
    } else {
        preferences[photoFolderKey] = value
    }
}
