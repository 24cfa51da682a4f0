/*
 * Checks what MainActivity shows at start under the stored start settings and the camera and
 * microphone grants. Before each test the stubs are installed and DataStore is cleared. launch()
 * hands each test the scenario and the activity's TakeViewModel. Tests that need start settings
 * write them through SettingsStore before launching.
 */
package de.lanrara.takecam

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.lanrara.takecam.stubs.Stubs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val store by lazy { SettingsStore(app) }
    private val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @Before fun setUp() {
        Stubs.install()
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /**
     * The scenario is closed after the block, so a second launch starts a fresh activity with its
     * own view model.
     */
    private fun launch(block: (ActivityScenario<MainActivity>, TakeViewModel) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            lateinit var vm: TakeViewModel
            s.onActivity { vm = ViewModelProvider(it)[TakeViewModel::class.java] }
            block(s, vm)
        }

    /**
     * Polls for up to 5000 ms until any node shows the text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Job 1 / issue 2: the app starts on the camera page (video mode) and shows the page vm.screen names. */
    @Test fun startsOnCameraAndShowsEachPage() = launch { _, vm ->
        assertEquals(Screen.Camera, vm.screen)
        compose.onNodeWithText("Ohne Projekt").assertExists()
        compose.onNodeWithContentDescription("Aufnahme starten").assertExists()
        // Settings are opened from the camera, and Cancel returns before Projekte is tried.
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        assertEquals(Screen.Settings, vm.screen)
        compose.onNodeWithText("Einstellungen").assertExists()
        compose.onNodeWithText("Abbrechen").performClick()
        compose.onNodeWithContentDescription("Projekte").performClick()
        assertEquals(Screen.Projects, vm.screen)
        // No projects exist after the cleared start.
        compose.onNodeWithText("Noch keine Projekte").assertExists()
    }

    /** Job 1: with openLastProject, a new start makes lastProjectId's project current again. */
    @Test fun reopensLastProject() {
        launch { _, vm ->
            vm.createProject("Konzert")
            // lastProjectId is written asynchronously, so the first launch waits until it matches
            // the created project before closing.
            compose.waitUntil(5000) { compose.waitForIdle(); runBlocking { store.lastProjectId.first() } == vm.currentProjectId }
        }
        // Set after the first launch, so only the second start reopens the project.
        runBlocking { store.setOpenLastProject(true) }
        launch { _, _ -> waitForText("Konzert") }
    }

    /** Job 1: startInPhoto starts the camera in photo mode. */
    @Test fun startsInPhotoMode() {
        runBlocking { store.setStartInPhoto(true) }
        launch { _, _ ->
            compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("Fotos").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Aufnahme starten").assertDoesNotExist()
        }
    }

    /** Job 1: without camera and mic grants the page asks for them, and shows the camera once they are given. */
    @Test fun asksForPermissions() {
        shadowOf(app).denyPermissions(*perms)
        launch { s, _ ->
            listOf("Kamera und Mikrofon", "Einstellungen öffnen").forEach { compose.onNodeWithText(it).assertExists() }
            // The camera page content stays hidden while the grants are missing.
            compose.onNodeWithText("Ohne Projekt").assertDoesNotExist()
            compose.onNodeWithText("Zugriff erlauben").performClick()
            // Granted in the shadow first, so the activity's own checks see the grants.
            shadowOf(app).grantPermissions(*perms)
            s.onActivity {
                val r = shadowOf(it).lastRequestedPermission
                // The test delivers the request's answer itself; the zero-filled array is
                // PackageManager.PERMISSION_GRANTED for each permission.
                it.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
            }
            compose.onNodeWithText("Ohne Projekt").assertExists()
        }
    }
}
