@file:JvmName("SettingsStoreKt")

package de.lanrara.takecam

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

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
    // Null or blank text yields no saved entries, so the full default order is returned.
    val saved = text
        ?.split(",")
        ?.mapNotNull { it.trim().toIntOrNull() }
        ?.filter { it in DEFAULT_MODE_ORDER }
        ?.distinct()
        .orEmpty()
    // Example: "3,x,0,3,9" keeps [3, 0] and appends [1, 2], giving [3, 0, 1, 2].
    val missing = DEFAULT_MODE_ORDER.filterNot { it in saved }
    return saved + missing
}

// DataStore-Instanz an einen Prozess-/Kontext-Einmalpunkt gekoppelt
internal val Context.dataStore by preferencesDataStore(name = "settings")
