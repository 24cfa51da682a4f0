/*
 * Robolectric tests that drive MainActivity and its TakeViewModel through the Compose test rule to
 * export projects built from stub videos. Each UI test sets vm inside launch's onActivity, builds
 * a project there, then waits on dialog texts while the render runs. Results are checked in three
 * places: the MediaStore video rows, the stub documents folders under the cache directory, and the
 * Exporter's Composition. The Composition is flattened by describe into strings holding each
 * clip's trim window and video effects.
 */
package de.lanrara.takecam

import android.content.ContentUris
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore.Video
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.effect.GaussianBlurWithFrameOverlaid
import androidx.media3.effect.Presentation
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.transformer.EditedMediaItem
import androidx.test.core.app.ActivityScenario
import de.lanrara.takecam.stubs.DocumentsStub
import de.lanrara.takecam.stubs.Stubs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use asks RuntimeEnvironment for the application again instead of keeping
     * one instance in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var vm: TakeViewModel
    /**
     * Regex fragment, escaped for a Kotlin string: "TakeCam_", eight digits, "_", six digits. The
     * tests below append suffixes such as "_Take02" or "\\.mp4" to it.
     */
    private val stamp = "TakeCam_\\d{8}_\\d{6}"

    @Before fun setUp() = Stubs.install()

    /**
     * vm is assigned in the first onActivity, before block runs, so block may use vm right away.
     * use closes the scenario once block returns or throws.
     */
    private fun launch(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            s.onActivity { vm = ViewModelProvider(it)[TakeViewModel::class.java] }
            block(s)
        }

    /**
     * Must run where vm is set, on the activity's thread inside onActivity. Each size adds one
     * 2000 ms stub take, so n takes total 2000·n ms before trimming.
     */
    private fun project(vararg sizes: Pair<Int, Int>): ProjectStore {
        vm.createProject("Reise")
        val ps = vm.project!!
        for ((w, h) in sizes) ps.nextTakeFile().let { Stubs.video(it, 2000, w, h); ps.addTake(it, 2000) }
        return ps
    }

    /**
     * Unlike assertExists this returns false instead of failing, so it can serve as a waitUntil
     * condition or inside assertFalse.
     */
    private fun text(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    /**
     * Lists every MediaStore video row as "displayName@relativePath". List(c.count) moves the
     * cursor once per element, and an empty list means nothing was saved there.
     */
    private fun movies() = app.contentResolver.query(Video.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH), null, null, null)!!
        .use { c -> List(c.count) { c.moveToNext(); c.getString(0) + "@" + c.getString(1) } }

    /**
     * Maps a document id to the stub's files: "primary:Movies/Einzeln" becomes
     * cacheDir/documents/primary/Movies/Einzeln.
     */
    private fun folder(id: String) = File(app.cacheDir, "documents/" + id.replace(':', '/'))

    /**
     * Comma-joined names of the folder's entries, or "" when it is empty. A whole-string regex
     * match therefore also proves there is exactly one file.
     */
    private fun files(id: String) = folder(id).list()!!.joinToString()

    private fun tree(id: String) = DocumentsContract.buildTreeDocumentUri(DocumentsStub.AUTHORITY, id).toString()

    /**
     * Reads a private field declared on the object's own class by reflection. Fields inherited
     * from a superclass are not found.
     */
    private fun Any.field(name: String): Any? =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * Turns an item into "start-end" plus one token per video effect, e.g. "500-1500
     * stretch1080x1920 blur1.000/0.316". The end reads "end" when clipping runs to the end of the
     * source. Any other effect type gives " ?", so an unexpected effect fails the comparison.
     */
    private fun describe(item: EditedMediaItem) = item.mediaItem.clippingConfiguration.run {
        "$startPositionMs-" + (if (endPositionMs == C.TIME_END_OF_SOURCE) "end" else "$endPositionMs")
    } + item.effects.videoEffects.joinToString("") {
        when (it) {
            is ScaleAndRotateTransformation -> " rot${it.rotationDegrees.toInt()}"
            is Presentation -> (if (it.field("layout") == Presentation.LAYOUT_STRETCH_TO_FIT) " stretch" else " fit") +
                "${it.field("requestedWidthPixels")}x${it.field("requestedHeightPixels")}"
            is GaussianBlurWithFrameOverlaid -> " blur%.3f/%.3f".format(it.field("scaleSharpX"), it.field("scaleSharpY"))
            else -> " ?"
        }
    }

    /** Job 32: export from the projects page's menu renders the trimmed takes into one MP4 in Movies/TakeCam; done dialog, project exported. */
    @Test fun exportFromMenu() = launch { s ->
        s.onActivity {
            // Takes last 2000, 1000 and 1500 ms after trimming, so the export should be 4500 ms
            // long, as checked below.
            project(1080 to 1920, 1920 to 1080, 1080 to 1920).apply { setTrim(1, 500, 1500); setTrim(2, 500, 2000) }
            vm.openProjects()
        }
        compose.onNodeWithContentDescription("Projektmenü").performClick()
        compose.onNodeWithText("Exportieren").performClick()
        compose.waitUntil(10_000) { text("Export fertig") }
        compose.onNodeWithContentDescription("Exportiert").assertExists()
        // Without deleteAfterExport the done dialog offers no delete button.
        assertFalse(text("Löschen"))
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil(5000) { !text("Export fertig") }
        assertNotNull(vm.projects.single().exportedAt)
        // Exporting keeps the project's takes.
        assertEquals(3, vm.project!!.takes.size)
        assertTrue(movies().single().matches(Regex("$stamp\\.mp4@Movies/TakeCam")))
        // Builds the content URI of the first row, the only row per the check above.
        val uri = Video.Media.EXTERNAL_CONTENT_URI.let { u ->
            app.contentResolver.query(u, arrayOf(MediaColumns._ID), null, null, null)!!.use { it.moveToNext(); ContentUris.withAppendedId(u, it.getLong(0)) } }
        val size = app.contentResolver.openFileDescriptor(uri, "r")!!.use { it.statSize }
        // The real statSize makes isIntact true; saveRules shows that one byte more makes it
        // false.
        assertTrue(Exporter.isIntact(app, Exporter.Saved(uri, size)))
        assertEquals("4500", MediaMetadataRetriever().run { setDataSource(app, uri); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) })
    }

    /** Job 32: a take that is no video fails the render: failed dialog, which closes; the project stays unexported, nothing saved. */
    @Test fun exportFails() = launch { s ->
        s.onActivity {
            // Overwrites the second take with text, so the render fails on it.
            val ps = project(1080 to 1920, 1080 to 1920)
            ps.takeFiles()[1].writeText("no video")
            vm.openProjects()
            vm.exportProject(ps.id)
        }
        compose.waitUntil(10_000) { text("Export fehlgeschlagen") }
        compose.onNodeWithText("Das Video konnte nicht erstellt werden.").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil(5000) { !text("Export fehlgeschlagen") }
        assertEquals(ExportState.None, vm.exportState)
        assertNull(vm.projects.single().exportedAt)
        assertEquals(emptyList<String>(), movies())
    }

    /** Job 32: the project's takeClips become the Composition's items with their trim windows, rotation, fit and blur. */
    @Test fun compositionFromTakes() = launch { s ->
        s.onActivity {
            // The first take is portrait, so every item is fitted to 1080x1920.
            val ps = project(1080 to 1920, 1920 to 1080, 1920 to 1080, 1920 to 1080)
            ps.setTrim(1, 500, 1500)
            ps.rotateTake(2)
            ps.setTrim(2, 500, 2000)
            ps.setFit(3, 1)
            vm.changeBlurFill(true)
            // The composition holds a single sequence, and its items follow the take order.
            val items = Exporter.createComposition(ps.takeClips(), vm.blurFill).sequences.single().editedMediaItems
            // Item 2 is landscape with the default fit and blur fill on, so it is stretched and
            // blurred. Item 3's take rotation shows as rot270. Item 4 has fit 1 and gets a plain
            // fit even with blur on. The window end 1500 is shown as a number because it is before
            // the end of the take.
            assertEquals(listOf("0-end fit1080x1920", "500-1500 stretch1080x1920 blur1.000/0.316",
                "500-end rot270 fit1080x1920", "0-end fit1080x1920"), items.map(::describe))
            assertEquals(ps.takeFiles().map { Uri.fromFile(it) }, items.map { it.mediaItem.localConfiguration!!.uri })
        }
    }

    /** Composition rules: first clip's display size, file and take rotation cancelling, blur only for fit 2 / default and a clear aspect gap, defaults without metadata. */
    @Test fun compositionRules() {
        // Makes a 1000 ms temp video with window 0–1000, so each item reads "0-end". fit and rot
        // are the take's settings, while fileRot is the rotation tag stored in the file.
        fun clip(w: Int, h: Int, fit: Int = 0, rot: Int = 0, fileRot: Int = 0) =
            ProjectStore.Clip(File.createTempFile("take", ".mp4", app.cacheDir).also { Stubs.video(it, 1000, w, h, fileRot) }, 0, 1000, 1000, fit, rot)
        fun build(blur: Boolean, vararg clips: ProjectStore.Clip) =
            Exporter.createComposition(clips.toList(), blur).sequences.single().editedMediaItems.map(::describe)
        // A landscape first clip sets 1920x1080. With blur off, the portrait clip only gets a fit,
        // but fit = 2 adds blur anyway.
        assertEquals(listOf("0-end fit1920x1080", "0-end fit1920x1080", "0-end stretch1920x1080 blur0.316/1.000"),
            build(false, clip(1920, 1080), clip(1080, 1920), clip(1080, 1920, fit = 2)))
        // File rotation 90 and take rotation 270 leave the first clip 1080x1920 with a rot90
        // effect. The 1088x1920 clip is close enough in shape to get no blur. A 1080x1920 file
        // tagged 90 is blurred like a landscape clip. The 1080x2400 clip gets blur 0.800/1.000.
        assertEquals(listOf("0-end rot90 fit1080x1920", "0-end fit1080x1920", "0-end stretch1080x1920 blur1.000/0.316",
            "0-end stretch1080x1920 blur0.800/1.000"),
            build(true, clip(1080, 1920, rot = 270, fileRot = 90), clip(1088, 1920), clip(1080, 1920, fileRot = 90), clip(1080, 2400)))
        // A file with no readable metadata falls back to 1080x1920, and the landscape clip after
        // it is blurred.
        val bare = File.createTempFile("take", ".mp4", app.cacheDir).apply { writeText("no metadata") }
        assertEquals(listOf("0-end fit1080x1920", "0-end stretch1080x1920 blur1.000/0.316"),
            build(true, ProjectStore.Clip(bare, 0, 1000, 1000), clip(1920, 1080)))
    }

    /** Job 32: with deleteAfterExport the done dialog offers deleting the project's takes (ProjectStore.clear). */
    @Test fun doneDialogDeletesTakes() = launch { s ->
        lateinit var ps: ProjectStore
        s.onActivity {
            ps = project(1080 to 1920, 1080 to 1920)
            // With this flag the done dialog asks whether to delete the project's takes.
            vm.changeDeleteAfterExport(true)
            vm.openProjects()
            vm.exportProject(ps.id)
        }
        compose.waitUntil(10_000) { text("Das Video ist gespeichert. Die Takes des Projekts jetzt löschen?") }
        compose.onNodeWithText("Löschen").performClick()
        compose.waitUntil(5000) { !text("Export fertig") }
        assertEquals(ExportState.None, vm.exportState)
        assertEquals(0, vm.projects.single().takeCount)
        // Only take_ files are checked; other files of the project folder may remain.
        assertTrue(File(app.filesDir, "projects/${ps.id}").list()!!.none { it.startsWith("take_") })
    }

    /** Job 33: a single-take export runs as its take number and saves TakeCam_<stamp>_TakeNN.mp4 to the video folder; the project stays unexported. */
    @Test fun singleTakeExport() = launch { s ->
        s.onActivity {
            val ps = project(1080 to 1920, 1080 to 1920)
            vm.changeVideoFolder(Stubs.tree)
            vm.openProjects()
            // Take index 1 is reported as take number 2, which also names the file Take02.
            vm.exportProject(ps.id, listOf(1))
            assertEquals(2, vm.exportTakeNumber)
        }
        compose.waitUntil(10_000) { text("Export fertig") }
        // The take number is cleared when the export finishes.
        assertNull(vm.exportTakeNumber)
        assertTrue(files(Stubs.TREE).matches(Regex("${stamp}_Take02\\.mp4")))
        // With a video folder set, nothing goes to the MediaStore, and a single-take export leaves
        // exportedAt unset.
        assertEquals(emptyList<String>(), movies())
        assertNull(vm.projects.single().exportedAt)
    }

    /** Job 33: single videos go to singleTargetFolder: the single folder where singleSeparate says so, else the video folder, else the MediaStore. */
    @Test fun singleTargetFolder() = launch { s ->
        s.onActivity {
            val single = "primary:Movies/Einzeln".also { folder(it).mkdirs() }
            // Each call writes a fresh 2000 ms rec.mp4 and blocks until the save is done.
            fun save() = runBlocking { vm.saveSingleVideoExport(File(app.cacheDir, "rec.mp4").also { Stubs.video(it, 2000) }) }
            vm.changeVideoFolder(null)
            vm.changeSingleFolder(null)
            vm.changeSingleSeparate(true)
            // With no folder set at all, the video goes to Movies/TakeCam in the MediaStore, even
            // when singleSeparate is true.
            save()
            assertTrue(movies().single().matches(Regex("$stamp\\.mp4@Movies/TakeCam")))
            vm.changeVideoFolder(Stubs.tree)
            vm.changeSingleFolder(Uri.parse(tree(single)))
            // Both folders are set and singleSeparate is on, so the single folder receives the
            // file.
            save()
            assertTrue(files(single).matches(Regex("$stamp\\.mp4")))
            vm.changeSingleSeparate(false)
            // With singleSeparate off, the video folder is used instead.
            save()
            assertTrue(files(Stubs.TREE).matches(Regex("$stamp\\.mp4")))
        }
    }

    /** Exporter rules: newCacheFile replaces export.mp4; a non-video cache file makes saveToGallery throw and leaves no entry; isIntact false for a short or absent file. */
    @Test fun saveRules() {
        val cache = Exporter.newCacheFile(app)
        assertEquals(File(app.cacheDir, "export.mp4"), cache)
        cache.writeText("no video")
        // Calling newCacheFile again removes an existing export.mp4.
        assertFalse(Exporter.newCacheFile(app).exists())
        cache.writeText("no video")
        // A cache file that is not a video throws IllegalStateException. The cache file is
        // deleted, and no MediaStore row is left behind.
        assertThrows(IllegalStateException::class.java) { Exporter.saveToGallery(app, cache) }
        assertFalse(cache.exists())
        assertEquals(emptyList<String>(), movies())
        cache.writeText("no video")
        // The same failure with a folder target leaves that folder empty.
        assertThrows(IllegalStateException::class.java) { Exporter.saveToGallery(app, cache, tree(Stubs.TREE)) }
        assertFalse(cache.exists())
        assertEquals("", files(Stubs.TREE))
        Stubs.video(cache, 3000)
        // A valid video still throws when the target folder "primary:Weg" does not exist.
        assertThrows(IllegalStateException::class.java) { Exporter.saveToGallery(app, cache, tree("primary:Weg")) }
        Stubs.video(cache, 3000)
        // The returned Saved holds the new row's URI and its size.
        val saved = Exporter.saveToGallery(app, cache)
        assertTrue(Exporter.isIntact(app, saved))
        assertFalse(Exporter.isIntact(app, Exporter.Saved(saved.uri, saved.size + 1)))
        app.contentResolver.delete(saved.uri, null, null)
        // After the row is deleted, isIntact is false.
        assertFalse(Exporter.isIntact(app, saved))
    }
}
