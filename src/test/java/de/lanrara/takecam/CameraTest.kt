/*
 * Robolectric tests that drive MainActivity through Compose semantics, using German labels and
 * descriptions, and check the camera state, the MediaStore, the project files and the view model.
 * Each test first calls Stubs.install(), clears the DataStore settings and resets deviceRotation
 * to upright, so no state carries over between tests in the shared process. launch() opens the
 * activity, takes its TakeViewModel and runs the test body while the activity is still open.
 * Settings meant for the start are written before launch() is called. The last group of tests
 * calls rotationFor, selectMode, the zoom helpers, ProjectStore and AudioInput directly, without
 * the UI.
 */
package de.lanrara.takecam

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Looper
import android.provider.MediaStore
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import de.lanrara.takecam.stubs.Stubs
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * An empty rule starts no activity of its own; it attaches to the ones ActivityScenario
     * launches in launch().
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = SettingsStore(app)
    /**
     * Matched by the label of its click action rather than by text or description. The same
     * matcher is used to check that the button exists, to wait for it to be enabled (ready) and to
     * click it.
     */
    private val photoButton = SemanticsMatcher("photo") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Foto aufnehmen" }

    // deviceRotation lives as long as the process, which here runs all tests: each starts upright.
    @Before fun setUp() { Stubs.install(); clearSettings(); deviceRotation.intValue = Surface.ROTATION_0 }
    /**
     * Runs after each test and is also called from setUp, so every test starts and ends with empty
     * settings; runBlocking waits for the edit to complete.
     */
    @After fun clearSettings() { runBlocking { app.dataStore.edit { it.clear() } } }

    /**
     * onActivity runs its block before returning, so vm is set before waitForIdle. The body runs
     * while the scenario is still open, and use() closes the activity once the body returns.
     */
    private fun launch(block: (TakeViewModel) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { s ->
        lateinit var vm: TakeViewModel
        s.onActivity { vm = ViewModelProvider(it)[TakeViewModel::class.java] }
        compose.waitForIdle()
        block(vm)
    }

    /**
     * Fails the test if no node with this text appears within 5000 ms; also used just to wait
     * until a label shows up.
     */
    private fun shows(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun showsIcon(desc: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each nextTakeFile call comes after the previous file has been written and added, so the
     * names keep counting up (see takeNumbering). Every take is a 1000 ms video. refresh() runs
     * last so the view model sees all n takes. Returns the files in recording order.
     */
    private fun projectWithTakes(vm: TakeViewModel, n: Int): List<File> {
        vm.createProject("A")
        val ps = vm.project!!
        return List(n) { ps.nextTakeFile().also { Stubs.video(it, 1000); ps.addTake(it, 1000) } }.also { vm.refresh() }
    }

    /** Job 12: tabs in the saved mode order; a tap and a swipe (to the next tab) switch modes. */
    @Test fun modeTabs() {
        // The wait below expects this saved order to put Dual, Foto, Selfie and Video left to
        // right.
        runBlocking { settings.setModeOrder(listOf(3, 0, 2)) }
        launch {
            fun left(t: String) = compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.left
            // zipWithNext checks the three neighbouring pairs of left edges. It is polled because
            // the tabs may not be laid out yet.
            compose.waitUntil(5000) { listOf("Dual", "Foto", "Selfie", "Video").map(::left).zipWithNext().all { (a, b) -> a < b } }
            compose.onNodeWithText("Foto").performClick()
            compose.onNode(photoButton).assertExists()
            compose.onNodeWithContentDescription("Aufnahme starten").assertDoesNotExist()
            // Inside performTouchInput, `left` is the Foto tab's own left edge. The swipe ends 300
            // px beyond it, and the mode that follows shows the Lichtfarbe slider, as selfie mode
            // does in selfieSliders.
            compose.onNodeWithText("Foto").performTouchInput { swipeLeft(endX = left - 300f) }
            compose.onNodeWithContentDescription("Lichtfarbe").assertExists()
            compose.onNode(photoButton).assertDoesNotExist()
        }
    }

    /**
     * get() blocks on the provider future; the tests read torch, zoom and exposure state from the
     * back camera's info.
     */
    private val backCamera get() = ProcessCameraProvider.getInstance(app).get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)
    private fun record() = compose.onNodeWithContentDescription("Aufnahme starten").performClick()
    /**
     * Passes once any photo button is not marked Disabled. It is called after switching mode or
     * camera and before clicking.
     */
    private fun ready() = compose.waitUntil(5000) { compose.onAllNodes(photoButton).fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config } }
    /**
     * Waiting for idle lets the UI handle the stop before the test asserts on takes or files.
     */
    private fun stop() = compose.onNodeWithContentDescription("Aufnahme stoppen").performClick().also { compose.waitForIdle() }
    /**
     * Decodes every image row in the MediaStore with ImageIO, in the order the cursor returns them
     * without a sort order; takesPhotos relies on that order for back before front.
     */
    private fun jpegs() = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!
        .use { c -> List(c.count) { c.moveToNext(); ImageIO.read(app.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) } }

    /** Job 10: a tapped and a held take land in the project with their lengths; the first one sets its rotation. */
    @Test fun recordsTakes() = launch { vm ->
        vm.createProject("A")
        // Tapped take: starts on click, runs 1200 ms of real time, ends with stop().
        record()
        Thread.sleep(1200)
        stop()
        // Held take: the press itself starts recording, and lifting the finger after 600 ms of
        // event time ends it.
        compose.onNodeWithContentDescription("Aufnahme starten").performTouchInput { down(center) }
        compose.waitForIdle()
        Thread.sleep(600)
        compose.onNodeWithContentDescription("Aufnahme stoppen").performTouchInput { advanceEventTime(600); up() }
        compose.waitForIdle()
        val takes = vm.project!!.takes
        assertEquals(2, takes.size)
        // The first take lasts at least 1200 ms; the held one lasts at least 600 ms and less than
        // the first.
        assertTrue(takes[0].durationMs >= 1200 && takes[1].durationMs in 600 until takes[0].durationMs)
        // setUp left the device upright, so the first take sets ROTATION_0.
        assertEquals(Surface.ROTATION_0, vm.project!!.rotation)
    }

    /** Job 20: with the phone on its side, as the accelerometer reports it, the next take and photo are turned. */
    @Test fun turnsWithThePhone() = launch { vm ->
        vm.createProject("A")
        val sensors = app.getSystemService(SensorManager::class.java)!!
        // 9.8 along the x axis means gravity points sideways through the device, so the phone is
        // on its side; the next take should be ROTATION_90.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
            sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(9.8f, 0f, 0f)).build())
        compose.waitForIdle()
        record()
        Thread.sleep(300)
        stop()
        assertEquals(Surface.ROTATION_90, vm.project!!.rotation)
        val video = MediaMetadataRetriever().apply { setDataSource(vm.project!!.takeFiles()[0].path) }
        assertEquals("1920", video.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
        compose.onNodeWithText("Foto").performClick()
        ready()
        compose.onNode(photoButton).performClick()
        compose.waitForIdle()
        // An upright back-camera photo is 480×640 in takesPhotos; turned, it comes out 640×480.
        assertEquals(640 to 480, jpegs().single().let { it.width to it.height })
    }

    /** Job 10: a take without a project is saved as a single video in Movies/TakeCam. */
    @Test fun recordsSingleVideo() = launch {
        record()
        Thread.sleep(500)
        stop()
        fun saved() = app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        compose.waitUntil(5000) { saved().isNotEmpty() }
        assertEquals(listOf("Movies/TakeCam"), saved())
    }

    /** Job 11: photos (flash on auto) land in the MediaStore and the gallery; the front camera's (no flash) are mirrored with mirrorFront. */
    @Test fun takesPhotos() {
        Stubs.picture.eraseColor(Color.BLUE)
        // Blue picture with columns 0–239 of rows 0–639 red; a 480-wide photo thus has a red left
        // half.
        for (x in 0 until 240) for (y in 0 until 640) Stubs.picture.setPixel(x, y, Color.RED)
        launch {
            compose.onNodeWithText("Foto").performClick()
            ready()
            // Clicks the flash button described as off. After the camera switch the auto-flash
            // button must be gone, because the front camera has no flash.
            compose.onNodeWithContentDescription("Blitz aus").performClick()
            compose.onNode(photoButton).performClick()
            compose.waitForIdle()
            assertTrue(ShadowToast.showedToast("Foto gespeichert"))
            compose.onNodeWithContentDescription("Kamera wechseln").performClick()
            compose.onNodeWithContentDescription("Blitz automatisch").assertDoesNotExist()
            ready()
            compose.onNode(photoButton).performClick()
            compose.waitForIdle()
            val (back, front) = jpegs()
            // In the red check that follows, the red channel at x = 10 is mapped to 0 or 255 (e.g.
            // 250 / 128 = 1 gives 255, 3 / 128 = 0 gives 0), so JPEG noise does not change the
            // outcome.
            assertEquals(480 to 640, back.width to back.height)
            // The picture's left half is red: on the left in the back camera's photo, on the right in the mirrored front one.
            assertEquals(listOf(255, 0), listOf(back, front).map { (it.getRGB(10, 320) shr 16 and 255) / 128 * 255 })
            compose.onNodeWithContentDescription("Fotos").performClick()
            // The gallery opens on the first of the two photos just taken.
            shows("1 / 2")
        }
    }

    /** Job 13: dragging up from the held record button zooms the camera; the scale shows the camera's ratio. The torch follows its button. */
    @Test fun zoomByRecordDrag() = launch {
        // Waits for the 1× zoom label before touching torch or zoom.
        shows("1×")
        compose.onNodeWithContentDescription("Licht aus").performClick()
        compose.waitForIdle()
        // Clicking the button described as off must turn the back camera's torch on.
        assertEquals(TorchState.ON, backCamera.torchState.value)
        compose.onNodeWithContentDescription("Aufnahme starten").performTouchInput {
            down(center)
            // Five moves of 24 px make 120 px upward while the record button is held.
            repeat(5) { moveBy(Offset(0f, -24f)) }
        }
        compose.waitForIdle()
        val ratio = backCamera.zoomState.value!!.zoomRatio
        // Expected ratio is linearToRatio of 120 / 235 on the 1–4 range, within 0.05.
        assertEquals(linearToRatio(120f / 235, 1f, 4f), ratio, 0.05f)
        // The label uses German number format, so a ratio of 1.9 is shown as "1,9×".
        shows("%.1f×".format(Locale.GERMAN, ratio))
        // Lifting the finger ends the hold-to-record take that the press started.
        compose.onNodeWithContentDescription("Aufnahme stoppen").performTouchInput { advanceEventTime(500); up() }
        compose.waitForIdle()
    }

    /** Job 14: a tap focuses there and resets the exposure; the slider, pushed to the top, sets the camera's highest index. */
    @Test fun focusAndExposure() = launch {
        shows("1×")
        // A tap at (60, 150) focuses there; the exposure lock button then appears and the
        // compensation index is back at 0.
        compose.onRoot().performTouchInput { click(Offset(60f, 150f)) }
        compose.onNodeWithContentDescription("Belichtung sperren").assertExists()
        assertEquals(0, backCamera.exposureState.exposureCompensationIndex)
        // Starts at x = 118, on the exposure slider, and moves 10 × 12 = 120 px up; the index must
        // reach 6, the highest one this camera reports.
        compose.onRoot().performTouchInput { down(Offset(118f, 150f)); repeat(10) { moveBy(Offset(0f, -12f)) }; up() }
        compose.waitForIdle()
        assertEquals(6, backCamera.exposureState.exposureCompensationIndex)
    }

    /** Job 17: a QR code with a web link offers qr_open, which opens it; one with plain text offers nothing. */
    @Test fun qrLink() = launch {
        // Encodes the text as a 400×400 QR matrix and draws it in black at offset (40, 120) on a
        // white picture.
        fun show(text: String) {
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
            Stubs.picture.eraseColor(Color.WHITE)
            for (x in 0 until 400) for (y in 0 until 400) if (m[x, y]) Stubs.picture.setPixel(x + 40, y + 120, Color.BLACK)
        }
        // Each of the n rounds, while the condition is false, sleeps 200 ms of real time and
        // advances the main looper by 300 ms, giving frame analysis time to run; once the
        // condition holds, the remaining rounds do nothing.
        fun frames(n: Int, until: () -> Boolean) = repeat(n) { if (!until()) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) } }
        fun offered() = compose.onAllNodesWithText("Link öffnen").fetchSemanticsNodes().isNotEmpty()
        show("hallo")
        // Six rounds for the plain-text code with no early end, so it has had as much time as a
        // link would get.
        frames(6) { false }
        assertFalse(offered())
        show("https://example.org/x")
        // Up to 20 rounds, ending as soon as "Link öffnen" shows.
        frames(20, ::offered)
        compose.onNodeWithText("Link öffnen").performClick()
        // The shadow application records the started intent, so the test can check it without
        // opening a browser.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/x", intent.action to intent.dataString)
    }

    /** Job 15: selfie mode shows the light sliders and holds the front camera until it is left. */
    @Test fun selfieSliders() = launch {
        compose.onNodeWithText("Selfie").performClick()
        compose.onNodeWithContentDescription("Lichtfarbe").assertExists()
        compose.onNodeWithContentDescription("Helligkeit").assertExists()
        // Selfie holds the front camera, so the switch button is disabled until another mode is
        // chosen.
        compose.onNodeWithContentDescription("Kamera wechseln").assertIsNotEnabled()
        compose.onNodeWithText("Video").performClick()
        compose.onNodeWithContentDescription("Lichtfarbe").assertDoesNotExist()
        compose.onNodeWithContentDescription("Kamera wechseln").assertIsEnabled()
    }

    /** Job 16: dual mode binds the camera pair; the inset frame cycles its shape and grows by its handle; a dual take is recorded. */
    @Test fun dualMode() = launch { vm ->
        vm.createProject("A")
        compose.onNodeWithText("Dual").performClick()
        // Waits for the inset's shape button, which appears only once dual mode is active; the
        // failure toast must not have shown.
        shows("▭")
        assertFalse(ShadowToast.showedToast(app.getString(R.string.dual_failed)))
        compose.onNodeWithText("▭").performClick()
        // Two clicks cycle the shape from ▭ to ◻ to ○.
        compose.onNodeWithText("◻").performClick()
        shows("○")
        val handle = compose.onNodeWithContentDescription("Größe ändern")
        // Measures from the top of the shape button to the bottom of the resize handle, which
        // grows with the inset frame.
        fun height() = handle.fetchSemanticsNode().boundsInRoot.bottom - compose.onNodeWithText("○").fetchSemanticsNode().boundsInRoot.top
        val before = height()
        // Drags the handle 60 px right and 60 px down.
        handle.performTouchInput { swipe(center, center + Offset(60f, 60f)) }
        compose.waitForIdle()
        assertTrue(height() > before)
        record()
        Thread.sleep(500)
        stop()
        assertTrue(vm.project!!.takes.single().durationMs >= 500)
    }

    /** Job 16: dual mode where isDualSupported is false shows dual_failed and falls back to video. */
    @Test fun dualUnsupported() {
        // Set before launch, so the concurrent-camera feature is already off when dual mode is
        // chosen.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_CONCURRENT, false)
        launch {
            compose.onNodeWithText("Dual").performClick()
            compose.waitForIdle()
            assertTrue(ShadowToast.showedToast(app.getString(R.string.dual_failed)))
            compose.onNodeWithContentDescription("Größe ändern").assertDoesNotExist()
            compose.onNodeWithContentDescription("Aufnahme starten").assertExists()
        }
    }

    /** Job 18: the delete-last dialog with its preview removes the last take, its file and thumbnail. */
    @Test fun deleteLastTake() {
        // The delete dialog shows a preview only with this setting, and it must be saved before
        // launch.
        runBlocking { settings.setPreviewOnDelete(true) }
        launch { vm ->
            val (first, last) = projectWithTakes(vm, 2)
            val thumb = vm.project!!.takeThumbFile(last)
            compose.onNodeWithContentDescription("Letzten Take löschen?").performClick()
            shows("Der zuletzt aufgenommene Take wird gelöscht.")
            // Waits until the preview's thumbnail file exists, so the test can check that deleting
            // removes it too.
            compose.waitUntil(5000) { thumb.exists() }
            compose.onNodeWithText("Löschen").performClick()
            compose.waitForIdle()
            // Takes store file names, not paths; the view model's list must also be down to one
            // take.
            assertEquals(listOf(first.name), vm.project!!.takes.map { it.file })
            assertEquals(1, vm.takes.size)
            assertFalse(last.exists() || thumb.exists())
            assertTrue(first.exists())
        }
    }

    /** Job 19: the insert banner names the insert point; insert_done ends inserting and returns to the editor. */
    @Test fun insertMode() = launch { vm ->
        vm.createProject("A")
        // Setting insertAt directly is expected to update the banner text, with 0 meaning the
        // start and 2 meaning after take 2.
        vm.insertAt = 0
        shows("Neue Takes kommen an den Anfang")
        vm.insertAt = 2
        shows("Neue Takes kommen nach Take 2")
        // "Fertig" must end inserting: the editor screen shows again and insertAt is back to null.
        compose.onNodeWithText("Fertig").performClick()
        compose.waitForIdle()
        assertEquals(Screen.Edit, vm.screen)
        assertNull(vm.insertAt)
    }

    /** Job 11: the photo gallery shows a TakeCam JPEG of the MediaStore and deletes it. */
    @Test fun photoGallery() {
        val cr = app.contentResolver
        // Adds a row in Pictures/TakeCam with a TakeCam_ name, which the gallery should list as
        // one of its photos.
        val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "TakeCam_20250101_120000")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/TakeCam")
        })!!
        // Fills the row with a 64×48 JPEG written by ImageIO.
        cr.openOutputStream(uri)!!.use { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        launch {
            compose.onNodeWithText("Foto").performClick()
            compose.onNodeWithContentDescription("Fotos").performClick()
            shows("1 / 1")
            compose.onNodeWithContentDescription("Foto löschen").performClick()
            compose.onNodeWithText("Löschen").performClick()
            // Passes once "1 / 1" is gone, meaning the only photo was deleted.
            compose.waitUntil(5000) { compose.onAllNodesWithText("1 / 1").fetchSemanticsNodes().isEmpty() }
        }
    }

    /** Job 21: a chosen external mic shows mic_status_ok, and mic_status_lost once it is unplugged. */
    @Test fun micStatus() {
        // An empty name with the USB type matches the connected USB device, as findMic shows.
        runBlocking { settings.setMic(MicChoice(AudioDeviceInfo.TYPE_USB_DEVICE, "")) }
        launch {
            showsIcon("Externes Mikrofon aktiv")
            val am = app.getSystemService(AudioManager::class.java)!!
            // Removes the first listed input, expected to be the chosen USB mic; true notifies the
            // device callbacks, so the app learns of the unplug.
            shadowOf(am).removeInputDevice(am.getDevices(AudioManager.GET_DEVICES_INPUTS)[0], true)
            showsIcon("Externes Mikrofon getrennt")
        }
    }

    /** Rule of job 20: rotationFor keeps the current rotation up to 60° from its centre; unknown angles keep it. */
    @Test fun rotationBoundaries() {
        // ROTATION_0 holds from 300° to 60°; one degree past either end switches (61 →
        // ROTATION_270, 299 → ROTATION_90).
        assertEquals(Surface.ROTATION_0, rotationFor(60, Surface.ROTATION_0))
        assertEquals(Surface.ROTATION_270, rotationFor(61, Surface.ROTATION_0))
        assertEquals(Surface.ROTATION_0, rotationFor(300, Surface.ROTATION_0))
        assertEquals(Surface.ROTATION_90, rotationFor(299, Surface.ROTATION_0))
        // ROTATION_270 holds from 30° up, ROTATION_90 up to 330°, ROTATION_180 down to 120°; one
        // degree past any of these gives the neighbouring rotation.
        assertEquals(Surface.ROTATION_270, rotationFor(30, Surface.ROTATION_270))
        assertEquals(Surface.ROTATION_0, rotationFor(29, Surface.ROTATION_270))
        assertEquals(Surface.ROTATION_90, rotationFor(330, Surface.ROTATION_90))
        assertEquals(Surface.ROTATION_0, rotationFor(331, Surface.ROTATION_90))
        assertEquals(Surface.ROTATION_180, rotationFor(120, Surface.ROTATION_180))
        assertEquals(Surface.ROTATION_270, rotationFor(119, Surface.ROTATION_180))
        val state = mutableIntStateOf(Surface.ROTATION_0)
        // 100° lies outside ROTATION_0's band and gives ROTATION_270; the unknown angle that
        // follows must leave that value as it is.
        DeviceRotationListener(app, state).run {
            onOrientationChanged(100)
            onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN)
        }
        assertEquals(Surface.ROTATION_270, state.intValue)
    }

    /** Rule of job 12: selectMode turns to the front camera for selfie and back to the one used before. */
    @Test fun selectModeCameras() {
        val vm = TakeViewModel(app)
        val (dual, selfie, front, before, photo) = List(5) { mutableStateOf(false) }
        fun select(mode: Int) = selectMode(vm, dual, selfie, front, before, photo, mode)
        select(2)
        // A second selfie selection must not overwrite the remembered camera with the front one;
        // select(0) below still returns to the back camera and turns on photo mode.
        select(2)
        assertTrue(front.value && selfie.value)
        select(0)
        assertFalse(front.value || selfie.value)
        assertTrue(photo.value)
        // With the front camera chosen by hand, going through selfie to dual keeps the front
        // camera, because that was the camera in use before selfie.
        front.value = true
        select(2)
        select(3)
        assertTrue(front.value && dual.value)
        assertFalse(photo.value || selfie.value)
    }

    /** Rules of job 13: snapZoom's bands, ratioToLinear/linearToRatio round trip and range ends. */
    @Test fun zoomScale() {
        val marks = listOf(2f, 2.1f, 5f)
        // Values in a band around a mark snap to it (1.88 and 2.05 to 2, 5.3 to 5); 1.8 and 2.3
        // lie outside every band and stay as they are.
        assertEquals(2f, snapZoom(1.88f, marks))
        assertEquals(2f, snapZoom(2.05f, marks))
        assertEquals(5f, snapZoom(5.3f, marks))
        assertEquals(1.8f, snapZoom(1.8f, marks))
        assertEquals(2.3f, snapZoom(2.3f, marks))
        // The two functions must invert each other across the range, to within 1e-4.
        for (r in listOf(0.5f, 1f, 2f, 7f, 10f)) assertEquals(r, linearToRatio(ratioToLinear(r, 0.5f, 10f), 0.5f, 10f), 1e-4f)
        // 1 maps to 0.526 on 0.5–10, not the 0.053 a straight line would give.
        assertEquals(0.526f, ratioToLinear(1f, 0.5f, 10f), 1e-3f)
        // Values outside the range clamp to 1 and 0. An empty range (1 to 1) must give 0 and 1
        // rather than NaN.
        assertEquals(1f, ratioToLinear(20f, 0.5f, 10f))
        assertEquals(0f, ratioToLinear(0.2f, 0.5f, 10f))
        assertEquals(0f, ratioToLinear(1f, 1f, 1f))
        assertEquals(1f, linearToRatio(0.5f, 1f, 1f))
    }

    /** Rules of job 10: nextTakeFile numbers after files on disk and listed takes; addTake clamps its position. */
    @Test fun takeNumbering() {
        val dir = File(app.cacheDir, "p")
        val ps = ProjectStore(dir)
        // An empty directory starts at take_001.mp4.
        assertEquals("take_001.mp4", ps.nextTakeFile().name)
        listOf("take_001.mp4", "take_003.mp4", "take_7.mov", "take_x.mp4").forEach { File(dir, it).writeText("v") }
        ps.addTake(File(dir, "take_004.mp4"), 1000)
        // The highest number among take_NNN.mp4 files on disk and listed takes is 4, so the next
        // is 5. take_7.mov and take_x.mp4 do not count, otherwise the result would be 008.
        assertEquals("take_005.mp4", ps.nextTakeFile().name)
        File(dir, "take_999.mp4").writeText("v")
        // Past 999 the number just grows a digit, so the next name is take_1000.mp4.
        assertEquals("take_1000.mp4", ps.nextTakeFile().name)
        ps.addTake(File(dir, "take_001.mp4"), 1000, 99)
        ps.addTake(File(dir, "take_003.mp4"), 1000, -5)
        // Starting from [004]: position 99 clamps to the end, giving [004, 001], and −5 clamps to
        // the start, giving [003, 004, 001]. A fresh ProjectStore reads this order back from disk.
        assertEquals(listOf("take_003.mp4", "take_004.mp4", "take_001.mp4"), ProjectStore(dir).takes.map { it.file })
    }

    /** Rule of job 18: removeLastTake keeps a file a split sibling still plays, then unlinks it and unsets the rotation. */
    @Test fun removeLastTakeSplit() {
        val ps = ProjectStore(File(app.cacheDir, "s"))
        val take = ps.nextTakeFile().apply { writeText("v") }
        ps.addTake(take, 2000)
        ps.setRotation(Surface.ROTATION_90)
        // The split leaves two takes that use the same file.
        assertTrue(ps.splitTake(0, 1000))
        assertTrue(ps.removeLastTake())
        // The first removal keeps the file and the rotation, because the other half still plays
        // it.
        assertTrue(take.exists())
        assertEquals(Surface.ROTATION_90, ps.rotation)
        assertTrue(ps.removeLastTake())
        assertFalse(take.exists())
        // Removing the last take deletes the file and unsets the rotation; with no takes left, a
        // further removal returns false.
        assertNull(ps.rotation)
        assertFalse(ps.removeLastTake())
    }

    /** Rule of job 21: AudioInput.find resolves a chosen connected device only; AUTO is the built-in mic. */
    @Test fun findMic() {
        val usb = AudioInput.find(app, MicChoice(AudioDeviceInfo.TYPE_USB_DEVICE, ""))
        assertNotNull(usb)
        // A USB device found this way is still recorded through the MIC audio source.
        assertEquals(MediaRecorder.AudioSource.MIC, AudioInput.audioSource(usb))
        // AUTO resolves to no device, which means the built-in mic. A name that differs, or a
        // device type that is not connected, also gives null.
        assertNull(AudioInput.find(app, MicChoice.AUTO))
        assertNull(AudioInput.find(app, MicChoice(AudioDeviceInfo.TYPE_USB_DEVICE, "x")))
        assertNull(AudioInput.find(app, MicChoice(AudioDeviceInfo.TYPE_WIRED_HEADSET, "")))
    }
}
