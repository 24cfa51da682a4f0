/*
 * Drives the settings page of MainActivity and checks what SettingsStore persists. settings()
 * launches the activity, waits until the view model has a microphone choice, then opens settings.
 * Each test edits through the UI and reads stored values with stored(), using waitFor because
 * saving completes asynchronously. DataStore is cleared before each test so every run starts from
 * defaults. The last tests call SettingsStore, measureMicLevel and parseModeOrder without the UI.
 */
package de.lanrara.takecam

import android.Manifest
import android.media.AudioDeviceInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.lanrara.takecam.stubs.Stubs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the store is built on first use inside a test, after setUp has run.
     */
    private val store by lazy { SettingsStore(app) }
    /**
     * Text form of the stub folder tree; saved folder settings are compared to it.
     */
    private val tree = Stubs.tree.toString()
    private lateinit var vm: TakeViewModel

    @Before fun setUp() {
        Stubs.install()
        // Clears every stored preference so each test starts from default settings.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /**
     * Blocks until the flow yields its first value.
     */
    private fun <T> stored(flow: Flow<T>) = runBlocking { flow.first() }

    /**
     * Each poll lets Compose settle before checking; the wait fails after 5000 ms.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(5000) { compose.waitForIdle(); check() }

    private fun switches() = compose.onAllNodes(isToggleable())

    private fun switchStates() = switches().fetchSemanticsNodes().map { it.config[SemanticsProperties.ToggleableState] }

    /**
     * Scrolls the i-th match into view first, since the settings list scrolls.
     */
    private fun click(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i].performScrollTo().performClick()

    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    private fun settings(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            s.onActivity { vm = ViewModelProvider(it)[TakeViewModel::class.java] }
            // Waits until the view model has a microphone choice before the page is opened.
            waitFor { vm.mic != null }
            vm.openSettings()
            block(s)
        }

    /** Job 22: the switches are kept by Save and dropped by ✕ and Back. */
    @Test fun switchesSavedOrDiscarded() = settings { s ->
        val before = switchStates()
        // Toggles every switch once, scrolling each into view.
        fun flipAll() = repeat(before.size) { switches()[it].performScrollTo().performClick() }
        flipAll()
        // Cancel discards the flips; reopening must show the earlier states.
        press("Abbrechen")
        vm.openSettings()
        waitFor { switchStates() == before }
        flipAll()
        // Back discards as well and returns to the camera page.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Screen.Camera, vm.screen)
        vm.openSettings()
        waitFor { switchStates() == before }
        flipAll()
        press("Speichern")
        // Polls until singleSeparate is stored as true, since Save completes later.
        waitFor { stored(store.singleSeparate) }
        // The expected values are those left after one flip of every switch from its starting
        // state.
        assertEquals(
            listOf(false, true, true, true, true, true, false),
            listOf(store.mirrorFront, store.photoSeparate, store.singleSeparate, store.startInPhoto,
                store.deleteAfterExport, store.previewOnDelete, store.blurFill).map { stored(it) },
        )
    }

    /** Job 23: dragging Foto's handle two rows down moves it past Video and Dual in one drag; Save keeps the order. */
    @Test fun modeOrderByDrag() = settings {
        // One step a frame, so the list recomposes during the drag as on a phone.
        val handle = compose.onAllNodesWithContentDescription("Verschieben")[0]
        handle.performTouchInput { down(center) }
        // Eleven steps of 10 dp move the handle 110 dp in total.
        repeat(11) { handle.performTouchInput { moveBy(Offset(0f, 10.dp.toPx())) }; compose.waitForIdle() }
        handle.performTouchInput { up() }
        // The view model holds the new order before anything is saved.
        assertEquals(listOf(1, 3, 0, 2), vm.modeOrder)
        press("Speichern")
        waitFor { stored(store.modeOrder) == listOf(1, 3, 0, 2) }
    }

    /** Job 24: the connected USB microphone is listed, chosen and saved, and its level meter runs. */
    @Test fun microphoneChosenAndSaved() = settings {
        click("robolectric (USB-Mikrofon)")
        // Picking the row sets vm.mic to the USB device type at once.
        assertEquals(MicChoice(AudioDeviceInfo.TYPE_USB_DEVICE, ""), vm.mic)
        compose.onNodeWithText("Sprich, um den Pegel zu prüfen.").assertExists()
        press("Speichern")
        waitFor { stored(store.mic) == MicChoice(AudioDeviceInfo.TYPE_USB_DEVICE, "") }
    }

    /** Job 24 rule: the level follows the tone on levelOf's dB scale; without the mic grant nothing is measured. */
    @Test fun micLevel() {
        // single() fails unless the stubs list exactly one input.
        val choice = AudioInput.list(app).single().choice
        // Collects every level reported within 600 ms and returns the highest; withTimeoutOrNull
        // stops measureMicLevel at the limit.
        fun peak() = mutableListOf<Float>().also { levels ->
            runBlocking { withTimeoutOrNull(600) { measureMicLevel(app, choice, route = true) { levels += it } } }
        }.max()
        assertEquals(0.9f, peak(), 0.01f)
        // Stubs.tone(0.01) gives a peak of about 0.33, and 0.0 gives exactly 0.
        Stubs.tone(0.01)
        assertEquals(0.33f, peak(), 0.01f)
        Stubs.tone(0.0)
        assertEquals(0f, peak(), 0f)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Without RECORD_AUDIO, measureMicLevel returns false on its own, with no timeout around
        // it.
        assertFalse(runBlocking { measureMicLevel(app, choice, route = true) {} })
    }

    /** Job 25: picked folders show their label and are saved; a lost grant shows as unavailable; reset returns to the default. */
    @Test fun storageFolders() = settings { s ->
        for (i in 0..2) {
            // For the second and third folders, switch i is flipped before the i-th "Ordner
            // wählen" button is clicked.
            if (i > 0) switches()[i].performScrollTo().performClick()
            click("Ordner wählen", i)
            // Answers the picker from inside the activity.
            s.onActivity { Stubs.answerTree(it) }
        }
        for (kind in listOf("Videos", "Fotos", "Einzelvideos"))
            // performScrollTo fails when no node has the text, so this checks each label.
            compose.onNodeWithText("$kind: Interner Speicher/DCIM/TakeCam").performScrollTo()
        assertTrue(FolderStorage.isUsable(app, vm.videoFolder!!))
        press("Speichern")
        waitFor { stored(store.singleFolder) == tree }
        assertEquals(listOf(tree, tree), listOf(store.videoFolder, store.photoFolder).map { stored(it) })
        // After the grant is dropped, the next opening of settings must mark the folder
        // unavailable.
        app.contentResolver.releasePersistableUriPermission(Stubs.tree, 3)
        vm.openSettings()
        waitFor { compose.onAllNodesWithText("Ordner nicht verfügbar").fetchSemanticsNodes().isNotEmpty() }
        // The first "Standard" sets the video folder back to Movies/TakeCam.
        click("Standard")
        compose.onNodeWithText("Videos: Movies/TakeCam").assertExists()
        press("Speichern")
        waitFor { stored(store.videoFolder) == Project.DEFAULT_VIDEO_FOLDER }
    }

    /** Job 26: About shows the version and opens the website. */
    @Test fun about() = settings { s ->
        compose.onNodeWithText("Version 1.0").performScrollTo()
        // Clicking the website starts an activity whose data is the https URL.
        click("vendor.example")
        s.onActivity { assertEquals("https://vendor.example", shadowOf(it).nextStartedActivity.dataString) }
    }

    /** Rules: a mic choice goes through SettingsStore and back (none stored reads as auto); blank folders store the defaults. */
    @Test fun storeRules() = runBlocking {
        // With nothing stored, the choice reads as auto.
        assertTrue(store.mic.first().isAuto)
        // A Bluetooth SCO choice with an address, and AUTO, each read back equal.
        for (c in listOf(MicChoice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "AA:BB"), MicChoice.AUTO)) {
            store.setMic(c)
            assertEquals(c, store.mic.first())
        }
        // A space-only and an empty folder read back as the defaults; " Movies/Solo " is trimmed.
        store.setVideoFolder(" ")
        store.setPhotoFolder("")
        store.setSingleFolder(" Movies/Solo ")
        assertEquals(
            listOf(Project.DEFAULT_VIDEO_FOLDER, Project.DEFAULT_PHOTO_FOLDER, "Movies/Solo"),
            listOf(store.videoFolder, store.photoFolder, store.singleFolder).map { it.first() },
        )
        // Clearing a set folder returns it to its default.
        store.setSingleFolder("")
        assertEquals(Project.DEFAULT_SINGLE_FOLDER, store.singleFolder.first())
    }

    /** Rule: parseModeOrder drops unknown and repeated modes and appends missing ones in default order. */
    @Test fun parseModeOrderRule() {
        assertEquals(DEFAULT_MODE_ORDER, parseModeOrder(null))
        // 3 and 0 are kept; x is not a number, the second 3 repeats and 9 is unknown; the missing
        // 1 and 2 follow in default order.
        assertEquals(listOf(3, 0, 1, 2), parseModeOrder("3,x,0,3,9"))
        // Spaces around numbers are trimmed, and the missing 0 and 3 are appended.
        assertEquals(listOf(2, 1, 0, 3), parseModeOrder(" 2 , 1"))
    }
}
