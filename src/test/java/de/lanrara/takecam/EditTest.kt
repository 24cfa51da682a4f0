package de.lanrara.takecam

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.Surface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.lanrara.takecam.ProjectStore.Take
import de.lanrara.takecam.stubs.DocumentsStub
import de.lanrara.takecam.stubs.Stubs
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class EditTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var vm: TakeViewModel
    private lateinit var ps: ProjectStore

    @Before fun setUp() {
        Stubs.install()
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    private fun ProjectStore.add(vararg ms: Long) = apply { ms.forEach { nextTakeFile().let { f -> Stubs.video(f, it); addTake(f, it) } } }

    private fun store(vararg ms: Long) = ProjectStore(File(app.filesDir, "p" + System.nanoTime())).add(*ms)

    private fun edit(vararg ms: Long, block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            s.onActivity {
                vm = ViewModelProvider(it)[TakeViewModel::class.java]
                File(vm.getApplication<Application>().filesDir, "projects").deleteRecursively()
                vm.createProject("B")
                vm.createProject("A")
                ps = vm.project!!.add(*ms)
                vm.openEditor(ps.id)
            }
            block(s)
        }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun act(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    private fun shown(text: String) = compose.onNodeWithText(text).assertExists()

    /** Seeks by tapping the timeline, 20 ms a dp above the zoom hint. */
    private fun seek(ms: Long) = compose.onNodeWithText("Mit zwei Fingern die Zeitleiste zoomen")
        .performTouchInput { click(Offset((ms / 20f).dp.toPx(), -32.dp.toPx())) }

    private fun windows() = ps.takes.map { it.trimStartMs to it.trimEndMs }

    /** Job 27: the takes show as tiles with their lengths and pictures; a tile selects its take. */
    @Test fun showsTakes() = edit(3000, 2000) {
        shown("0:03.0")
        shown("Take 1 von 2 · 0:03.0 von 0:03.0 · Position 0:00.0")
        shown("Tippe auf einen Take, um ihn abzuspielen und zu bearbeiten.")
        click("0:02.0")
        shown("Take 2 von 2 · 0:02.0 von 0:02.0 · Position 0:00.0")
        shown("0:03.0 / 0:05.0")
        compose.waitUntil(5000) { ps.takeFiles().all { ps.takeThumbFile(it).isFile } }
    }

    /** Steps the player's thread, the main looper and the compose clock on, 40 ms at a time, until [done]. */
    private fun playUntil(done: () -> Boolean) = compose.waitUntil(20_000) {
        Thread.sleep(40)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        compose.mainClock.advanceTimeBy(40)
        done()
    }

    private fun showing(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun button(label: String) = compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()

    /** Job 27: play runs through the takes in order to the total; a tapped take plays and stops at its own end. */
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun plays() = edit(1000, 1200, 800) {
        compose.onNodeWithContentDescription("Abspielen").performClick()
        playUntil { showing("Take 2 von 3") }
        // The button also reads "Abspielen" while the player buffers between takes: the end is both.
        playUntil { button("Abspielen") && showing("0:03.0 / 0:03.0") }
        click("0:01.2")
        playUntil { button("Pause") }
        playUntil { button("Abspielen") && showing("0:02.1 / 0:03.0") }
        shown("Take 2 von 3 · 0:01.2 von 0:01.2 · Position 0:01.1")
    }

    /** Job 28: trim and split at the position, fit, rotate, project rotation, reorder by dragging a tile. */
    @Test fun edits() = edit(3000, 2000) {
        seek(1000); act("Anfang hier")
        shown("0:02.0 (gekürzt)")
        seek(1000); act("Ende hier")
        seek(2100); act("Teilen")
        assertEquals(listOf(1000L to 2000L, 0L to 1100L, 1100L to 2000L), windows())
        seek(2000); act("Teilen")
        shown("Zu nah am Anfang oder Ende zum Teilen")
        act("Balken")
        assertEquals(1, ps.takes[1].fit)
        act("Unscharf füllen")
        act("Take drehen")
        assertEquals(listOf(0 to 0, 2 to 90, 0 to 0), ps.takes.map { it.fit to it.rotation })
        ps.markExported()
        compose.onNodeWithContentDescription("Mehr").performClick()
        click("Drehen")
        assertEquals(Surface.ROTATION_90 to null, ps.rotation to ps.exportedAt)
        compose.onAllNodesWithText("0:01.0 (gekürzt)")[0].performTouchInput {
            down(center); advanceEventTime(1000); moveBy(Offset(150.dp.toPx(), 0f)); up()
        }
        assertEquals(listOf(0L to 1100L, 1000L to 2000L, 1100L to 2000L), windows())
    }

    /** Job 29: delete with undo, the file goes once the undo is gone; reset brings back the state at opening. */
    @Test fun deleteUndoReset() = edit(3000, 2000) {
        val first = ps.takeFiles()[0]
        act("Löschen")
        shown("Take gelöscht")
        click("Rückgängig")
        act("Take drehen")
        act("Löschen")
        compose.onNodeWithContentDescription("Mehr").performClick()
        click("Zurücksetzen")
        assertEquals(listOf(Take(first.name, 3000), Take("take_002.mp4", 2000)), ps.takes)
        act("Löschen")
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(6000)
        compose.onNodeWithText("Take gelöscht").assertDoesNotExist()
        assertFalse(first.exists())
    }

    /** Job 30: copy and move a take into another project. */
    @Test fun moveAndCopy() = edit(3000, 2000) {
        val first = ps.takeFiles()[0]
        act("Mehr"); click("In Projekt kopieren"); click("B")
        shown("Take kopiert")
        act("Mehr"); click("In Projekt verschieben"); click("B")
        shown("Take verschoben")
        assertEquals(listOf(2000L), ps.takes.map { it.durationMs })
        assertFalse(first.exists())
        assertEquals(2, vm.projects.single { it.name == "B" }.takeCount)
    }

    /** Job 31: import picked videos at an insert point (one unreadable), and insert from the camera. */
    @Test fun insert() = edit(3000) { s ->
        val dir = File(app.cacheDir, "documents/primary/DCIM/TakeCam")
        Stubs.video(File(dir, "a.mp4"), 2500, 1920, 1080)
        File(dir, "b.mp4").writeText("no video")
        val uri = { n: String -> DocumentsContract.buildDocumentUri(DocumentsStub.AUTHORITY, Stubs.TREE + "/$n") }
        compose.onAllNodesWithContentDescription("Hier einfügen")[0].performClick()
        click("Videos vom Gerät importieren")
        s.onActivity {
            val a = shadowOf(it)
            a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(uri("a.mp4")).apply { clipData = ClipData.newRawUri(null, uri("b.mp4")) })
        }
        compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); vm.editorNotice != null }
        shown("Einige Videos konnten nicht importiert werden")
        assertEquals(listOf(2500L, 3000L), ps.takes.map { it.durationMs })
        assertEquals(Surface.ROTATION_90, ps.rotation)
        assertFalse(ps.importTempFile().exists())
        compose.onAllNodesWithContentDescription("Hier einfügen")[2].performClick()
        click("Mit der Kamera aufnehmen")
        assertEquals(2, vm.insertAt)
        assertEquals(Screen.Camera, vm.screen)
    }

    /** setTrim: the window stays inside the take and at least minTrimMs wide (0.5 s, half of a short take). */
    @Test fun trimBounds() {
        ps = store(800, 3000)
        assertFalse(ps.setTrim(0, 0, 399))
        assertTrue(ps.setTrim(0, 400, 800))
        assertFalse(ps.setTrim(0, -1, 500))
        assertFalse(ps.setTrim(1, 0, 3001))
        assertFalse(ps.setTrim(1, 1000, 1499))
        assertTrue(ps.setTrim(1, 1000, 1500))
        assertFalse(ps.setTrim(2, 0, 800))
        assertEquals(listOf(400L to 800L, 1000L to 1500L), windows())
    }

    /** splitTake: both halves keep minTrimMs of the current window and inherit fit and rotation. */
    @Test fun splitWindows() {
        ps = store(3000)
        ps.setTrim(0, 1000, 3000)
        ps.setFit(0, 2)
        ps.rotateTake(0)
        assertFalse(ps.splitTake(0, 1499))
        assertFalse(ps.splitTake(0, 2501))
        assertTrue(ps.splitTake(0, 1500))
        assertFalse(ps.splitTake(0, 1250))
        assertEquals(listOf(1000L to 1500L, 1500L to 3000L), windows())
        assertEquals(listOf(2 to 90, 2 to 90), ps.takes.map { it.fit to it.rotation })
    }

    /** undoDelete after the list changed: clamped index, no double insert, split sibling, rotation only when empty, file gone. */
    @Test fun undoAfterChanges() {
        ps = store(1000, 2000, 3000)
        val last = ps.removeTakeAt(2)!!
        ps.removeTakeAt(0)
        assertTrue(ps.undoDelete(last))
        assertFalse(ps.undoDelete(last))
        ps.splitTake(1, 1000)
        val half = ps.removeTakeAt(2)!!
        ps.finalizeDelete(half)
        assertTrue(ps.undoDelete(half))
        assertEquals(listOf(2000L to 2000L, 3000L to 1000L, 3000L to 3000L), ps.takes.map { it.durationMs to it.trimEndMs })
        ps = store(1000)
        ps.setRotation(1)
        val only = ps.removeTakeAt(0)!!
        assertNull(ps.rotation)
        assertTrue(ps.undoDelete(only))
        assertEquals(1, ps.rotation)
        val again = ps.removeTakeAt(0)!!
        ps.add(500).setRotation(2)
        assertTrue(ps.undoDelete(again))
        assertEquals(2, ps.rotation)
        val gone = ps.removeTakeAt(0)!!
        ps.finalizeDelete(gone)
        assertFalse(File(ps.takeFiles()[0].parent, gone.take.file).exists())
        assertFalse(ps.undoDelete(gone))
    }

    /** moveTakeFrom: same project, unknown or missing source refused; copy keeps the source; a moved split tile leaves its sibling's file. */
    @Test fun moveTakeFromChecks() {
        val a = store(1000, 2000)
        val b = store()
        a.setTrim(1, 500, 2000)
        a.setRotation(3)
        assertFalse(a.moveTakeFrom(a, "take_001.mp4", 0))
        assertFalse(b.moveTakeFrom(a, "take_009.mp4", 0))
        assertTrue(b.moveTakeFrom(a, "take_002.mp4", 0, keepSource = true))
        assertEquals(listOf(Take("take_001.mp4", 2000, 500, 2000)), b.takes)
        assertEquals(3, b.rotation)
        a.splitTake(0, 500)
        assertTrue(b.moveTakeFrom(a, "take_001.mp4", 9, takeIndex = 1))
        assertEquals(Take("take_002.mp4", 1000, 500, 1000), b.takes[1])
        assertEquals(listOf(500L, 2000L), a.takes.map { it.trimEndMs })
        assertTrue(a.takeFiles()[0].isFile)
        a.takeFiles()[1].delete()
        assertFalse(b.moveTakeFrom(a, "take_002.mp4", 0))
        assertEquals(2, b.takes.size)
    }

    /** cleanupOrphans: removes the import temp and unlisted take files, drops takes whose file vanished. */
    @Test fun cleanupOrphans() {
        ps = store(1000, 2000)
        val files = ps.takeFiles()
        ps.importTempFile().writeText("x")
        val orphan = ps.nextTakeFile().apply { writeText("x") }
        files[1].delete()
        ps.setRotation(1)
        ps.cleanupOrphans()
        assertFalse(orphan.exists() || ps.importTempFile().exists())
        assertEquals(listOf(files[0]), ps.takeFiles())
        files[0].delete()
        ps.cleanupOrphans()
        assertTrue(ps.takes.isEmpty())
        assertNull(ps.rotation)
    }

    /** load: sloppy fields snap or reset, a take without its fields or broken json opens without takes. */
    @Test fun loadJson() {
        val dir = File(app.filesDir, "j").apply { mkdirs() }
        val json = File(dir, "project.json")
        json.writeText("""{"name":" ","rotation":1,"takes":[{"file":"a","durationMs":1000,"trimStartMs":600,"trimEndMs":500,"fit":7,"rot":100},
            {"file":"b","durationMs":2000,"trimStartMs":100,"rot":-90}]}""")
        ProjectStore(dir).run {
            assertEquals("j" to 1, name to rotation)
            assertEquals(listOf(Take("a", 1000, 0, 1000, 2, 90), Take("b", 2000, 100, 2000, 0, 270)), takes)
        }
        json.writeText("""{"name":"X","rotation":1,"takes":[{"file":"a"}]}""")
        ProjectStore(dir).run { assertEquals(Triple("X", null, emptyList<Take>()), Triple(name, rotation, takes)) }
        json.writeText("{")
        ProjectStore(dir).run { assertEquals("j" to 0, name to takes.size) }
    }

    /** Thumbnails.load writes the thumb JPEG and reads it back even once the take is gone; null without a take. */
    @Test fun thumbnailCache() {
        val take = File(app.filesDir, "t.mp4").also { Stubs.video(it, 2000, 1920, 1080) }
        val thumb = File(app.filesDir, "t.jpg")
        assertEquals(120, Thumbnails.load(take, thumb, 120)!!.width)
        assertTrue(thumb.isFile)
        take.delete()
        assertEquals(120, Thumbnails.load(take, thumb)!!.width)
        assertNull(Thumbnails.load(null, thumb))
    }

    /** VideoImporter: copies the video and turns size and rotation tag into the recording device's Surface rotation. */
    @Test fun importRotation() {
        val src = File(app.filesDir, "v.mp4")
        val dest = File(app.filesDir, "d.mp4")
        fun inspect(w: Int, h: Int, rot: Int) = Stubs.video(src, 1500, w, h, rot).let { VideoImporter.copyAndInspect(app, Uri.fromFile(src), dest) }
        assertEquals(VideoImporter.Info(1500, Surface.ROTATION_90), inspect(1920, 1080, 0))
        assertTrue(src.readBytes().contentEquals(dest.readBytes()))
        assertEquals(Surface.ROTATION_0, inspect(1920, 1080, 90)!!.surfaceRotation)
        assertEquals(Surface.ROTATION_0, inspect(1080, 1920, 0)!!.surfaceRotation)
        assertEquals(Surface.ROTATION_270, inspect(1080, 1920, 90)!!.surfaceRotation)
    }
}
