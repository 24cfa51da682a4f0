/*
 * Runs the project list through MainActivity under Robolectric and checks ProjectRepository's
 * rules directly. Each UI test first writes projects to files/projects with project(), whose takes
 * are stub videos of given lengths. It then launches the activity through onProjects, which opens
 * the projects page on the activity's TakeViewModel before the test body runs. Results are checked
 * on the Compose tree by German texts and content descriptions, and also on the view model or a
 * new ProjectRepository over the same folder, so stored state is checked apart from what is shown.
 * The last two tests call ProjectRepository and ProjectStore without any activity.
 */
package de.lanrara.takecam

import android.view.Surface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.lanrara.takecam.stubs.Stubs
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Folder holding every test project; migratesLegacyProject and repositoryRules use the sibling
     * files/project as the legacy folder.
     */
    private val root get() = File(app.filesDir, "projects")

    /**
     * Installs the stubs before each test, ahead of any project or activity being created.
     */
    @Before fun setUp() = Stubs.install()

    /**
     * Creates the project with creation time at, then adds one take per entry of ms: a stub video
     * of that many milliseconds in the next take file, registered with the same duration. Example:
     * project("Alpha", 1, 2500, 1500) gives two takes of 4000 ms together.
     */
    private fun project(name: String, at: Long, vararg ms: Long) = ProjectRepository(root).create(name, at).apply {
        ms.forEach { val f = nextTakeFile(); Stubs.video(f, it); addTake(f, it) }
    }

    /**
     * The scenario is the receiver, so the body can call onActivity directly; use closes the
     * activity afterwards, and a second call launches a fresh one.
     */
    private fun onProjects(test: ActivityScenario<MainActivity>.(TakeViewModel) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            lateinit var vm: TakeViewModel
            // The view model comes from the activity's own ViewModelProvider, so it is the
            // instance the screen uses; openProjects switches to the projects page before the body
            // runs.
            s.onActivity { vm = ViewModelProvider(it)[TakeViewModel::class.java]; vm.openProjects() }
            s.test(vm)
        }

    /**
     * Vertical position of the node showing name; sorting names by it yields their top-to-bottom
     * order on screen.
     */
    private fun y(name: String) = compose.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y

    /**
     * All menu buttons share one content description, so the tile's menu is picked by index i
     * among them and the item by its text.
     */
    private fun menu(i: Int, item: String) {
        compose.onAllNodesWithContentDescription("Projektmenü")[i].performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** Job 2: active tiles in saved order, exported ones below; take count, duration, orientation, exported check. */
    @Test fun listsProjects() {
        // Alpha has takes of 2500 and 1500 ms, Beta one of 61000 ms turned to ROTATION_90, Gamma
        // is exported; creation times are 1, 2 and 3.
        val a = project("Alpha", 1, 2500, 1500).id
        val b = project("Beta", 2, 61000).apply { setRotation(Surface.ROTATION_90) }.id
        val c = project("Gamma", 3, 1000).apply { markExported() }.id
        // The saved order puts exported Gamma first, yet it must still show below the active
        // tiles.
        ProjectRepository(root).saveOrder(listOf(c, a, b))
        onProjects {
            // 2500 + 1500 = 4000 ms shows as 0:04 with the plural "Takes".
            compose.onNode(hasText("Alpha") and hasText("2 Takes · 0:04")).assertExists()
            // 61000 ms shows as 1:01 with the singular "Take"; ROTATION_90 is described as
            // "Querformat".
            compose.onNode(hasText("Beta") and hasText("1 Take · 1:01") and hasContentDescription("Querformat")).assertExists()
            compose.onNode(hasText("Gamma") and hasContentDescription("Exportiert")).assertExists()
            compose.onNode(hasText("Alpha") and hasContentDescription("Exportiert")).assertDoesNotExist()
            // Sorting by on-screen y gives Alpha, Beta, Gamma: saved order for the active tiles,
            // exported Gamma last.
            assertEquals(listOf("Alpha", "Beta", "Gamma"), listOf("Gamma", "Beta", "Alpha").sortedBy { y(it) })
        }
    }

    /** Job 3: the dialog proposes the next "Projekt N", refuses a blank name; the new project becomes current. */
    @Test fun createsProject() {
        // An existing "Projekt 2" makes the proposed default "Projekt 3".
        project("Projekt 2", 1)
        onProjects { vm ->
            compose.onNodeWithText("Neues Projekt").performClick()
            val field = compose.onNode(hasSetTextAction()).assert(hasText("Projekt 3"))
            field.performTextClearance()
            // With the field cleared the create button is disabled.
            compose.onNodeWithText("Erstellen").assertIsNotEnabled()
            field.performTextInput("Film")
            compose.onNodeWithText("Erstellen").assertIsEnabled().performClick()
            compose.onNodeWithText("Film").assertExists()
            compose.onNodeWithText("Ohne Projekt").assertExists()
            // The typed name reaches the view model's current project.
            assertEquals("Film", vm.project?.name)
        }
    }

    /** Job 4: renaming through the project menu shows and stores the new name. */
    @Test fun renamesProject() {
        val id = project("Alt", 1).id
        onProjects {
            menu(0, "Umbenennen")
            compose.onNode(hasSetTextAction()).performTextReplacement("Neu")
            compose.onNodeWithText("Speichern").performClick()
            compose.onNodeWithText("Neu").assertExists()
            // A new repository opening the id from disk shows the rename was stored, not only
            // shown.
            assertEquals("Neu", ProjectRepository(root).open(id)!!.name)
        }
    }

    /** Job 5: delete asks first; cancel keeps the project, confirming removes it and it stops being current. */
    @Test fun deletesProject() {
        // Created through the view model in an empty folder, so the project gets id p_001, whose
        // folder is checked at the end.
        onProjects { vm ->
            vm.createProject("Weg")
            menu(0, "Projekt löschen")
            // Cancel must leave the tile in place.
            compose.onNodeWithText("Abbrechen").performClick()
            compose.onNodeWithText("Weg").assertExists()
            menu(0, "Projekt löschen")
            compose.onNodeWithText("Projekt „Weg“ löschen?").assertExists()
            compose.onNodeWithText("Löschen").performClick()
            compose.onNodeWithText("Noch keine Projekte").assertExists()
            // Deleting the current project clears currentProjectId and removes its folder.
            assertNull(vm.currentProjectId)
            assertFalse(File(root, "p_001").exists())
        }
    }

    /** Job 6: long-press drags move tiles past their neighbours; the last order is saved and kept. */
    @Test fun reordersByDrag() {
        // Created at 1, 2 and 3, the fresh tiles stand newest first: C, B, A from the top.
        project("A", 1); project("B", 2); project("C", 3)
        // Holds the press 1000 ms to start a long-press drag, then moves in steps of a fifth of
        // the node's height, seven per tile, so 1.4 node heights per tile; the sign of tiles gives
        // the direction.
        fun drag(name: String, tiles: Int) = compose.onNodeWithText(name).performTouchInput {
            down(center)
            advanceEventTime(1000)
            repeat(7 * abs(tiles)) { moveBy(Offset(0f, sign(tiles.toFloat()) * height / 5f)) }
            up()
        }
        onProjects { vm ->
            drag("C", 1)
            compose.waitForIdle()
            // C moved down one tile: B, C, A, in the view model and already in the repository's
            // saved order.
            assertEquals(listOf("B", "C", "A"), vm.projects.map { it.name })
            assertEquals(listOf("B", "C", "A"), ProjectRepository(root).listOrdered().map { it.name })
            // A moved up two tiles gives A, B, C; that order is checked only after the new launch
            // below.
            drag("A", -2)
            compose.onNodeWithText("Fertig").performClick()
        }
        // A fresh activity must show the order left by the last drag, so that order was stored.
        onProjects { assertEquals(listOf("A", "B", "C"), listOf("C", "B", "A").sortedBy { y(it) }) }
    }

    /** Job 7: a tapped project is current on the camera page; "Ohne Projekt" leaves it; settings and back. */
    @Test fun opensAndLeavesProject() {
        val id = project("Dreh", 1).id
        onProjects { vm ->
            compose.onNodeWithText("Dreh").performClick()
            compose.onNodeWithText("Dreh").assertExists()
            // Tapping the tile opens the camera page with this project current.
            assertEquals(Screen.Camera to id, vm.screen to vm.currentProjectId)
            compose.onNodeWithContentDescription("Projekte").performClick()
            // "Ohne Projekt" on the projects page leaves the project.
            compose.onNodeWithText("Ohne Projekt").performClick()
            assertNull(vm.currentProjectId)
            // The second clickable node is picked by index; the next line checks that it opened
            // the settings.
            compose.onAllNodes(hasClickAction())[1].performClick()
            compose.onNodeWithText("Einstellungen").assertExists()
            // Back leaves the settings; "Fertig" then ends on the camera page with no project.
            onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Fertig").performClick()
            compose.onNodeWithText("Ohne Projekt").assertExists()
            assertEquals(Screen.Camera, vm.screen)
        }
    }

    /** Job 8: the menu opens the editor; editing and export stay off for a project without takes. */
    @Test fun editsFromMenu() {
        // Voll has one 2000 ms take; Leer is created later without takes and sits at index 0 as
        // the newer fresh tile.
        val id = project("Voll", 1, 2000).id
        project("Leer", 2)
        onProjects { vm ->
            compose.onAllNodesWithContentDescription("Projektmenü")[0].performClick()
            // Edit and export are disabled for Leer, which has no takes.
            compose.onNodeWithText("Bearbeiten").assertIsNotEnabled()
            compose.onNodeWithText("Exportieren").assertIsNotEnabled()
            // Rename, then Cancel, closes the menu and its dialog without changes.
            compose.onNodeWithText("Umbenennen").performClick()
            compose.onNodeWithText("Abbrechen").performClick()
            // Index 1 is Voll; Bearbeiten opens the editor with it current.
            menu(1, "Bearbeiten")
            assertEquals(Screen.Edit to id, vm.screen to vm.currentProjectId)
            compose.onNodeWithText("Voll").assertExists()
        }
    }

    /** Job 9: an old files/project folder with a take becomes the next "Projekt N" at start. */
    @Test fun migratesLegacyProject() {
        // "Projekt 1" exists, so the migrated legacy folder must become "Projekt 2".
        project("Projekt 1", 1)
        val legacy = File(app.filesDir, "project")
        // The legacy folder gets one 2000 ms take through ProjectStore directly.
        ProjectStore(legacy).apply { val f = nextTakeFile(); Stubs.video(f, 2000); addTake(f, 2000) }
        onProjects {
            compose.onNode(hasText("Projekt 2") and hasText("1 Take · 0:02")).assertExists()
            assertFalse(legacy.exists())
        }
    }

    /** Rule arrange: fresh on top newest first (tie: higher id), saved order without duplicates or unknown ids, exported last. */
    @Test fun arrangesTiles() {
        // Summary with id p_00n, creation time at and export time exp; the other arguments are
        // blank or zero.
        fun s(n: Int, at: Long, exp: Long? = null) = ProjectRepository.Summary("p_00$n", "", 0, 0, null, at, exp)
        val all = listOf(s(1, 1), s(2, 2), s(3, 3, 9), s(4, 4), s(5, 4), s(6, 0, 1))
        val saved = listOf("p_009", "p_002", "p_003", "p_001", "p_002")
        // Fresh means neither saved nor exported: 4 and 5, both created at 4, so the higher id 5
        // comes first. The saved order p_002, p_001 follows, dropping unknown p_009, exported
        // p_003 and the repeated p_002. Exported 6 and 3 come last, giving 5, 4, 2, 1, 6, 3.
        assertEquals(listOf(5, 4, 2, 1, 6, 3), ProjectRepository.arrange(all, saved).map { it.id.last().digitToInt() })
    }

    /** Rules nextDefaultName, nextId (gaps not reused, foreign folders ignored), migrateLegacy of a folder without takes. */
    @Test fun repositoryRules() {
        val repo = ProjectRepository(root)
        assertEquals("Projekt 1", repo.nextDefaultName())
        // p_003 is an empty folder and p_x50 has a foreign name; p_012 holds a real project named
        // "Projekt 9".
        File(root, "p_003").mkdirs()
        File(root, "p_x50").mkdirs()
        ProjectStore.create(File(root, "p_012"), "Projekt 9", 0)
        // The next id follows the highest number, 12, so gaps below it are not reused and p_x50 is
        // skipped.
        assertEquals("p_013", repo.create("Projekt 20 neu").id)
        // Only names of the form "Projekt N" count: "Projekt 9" gives 10, and "Projekt 20 neu" is
        // ignored.
        assertEquals("Projekt 10", repo.nextDefaultName())
        val legacy = File(app.filesDir, "project").apply { mkdirs(); File(this, "notes.txt").writeText("x") }
        // The legacy folder holds only notes.txt and no takes, and it is still removed.
        repo.migrateLegacy(legacy)
        assertFalse(legacy.exists())
        assertEquals(3, repo.list().size)
        // Names keep ASCII digits where the phone's locale writes others, so they read back.
        val locale = Locale.getDefault()
        // The default locale changes here; the finally block restores it so later tests run with
        // the usual one.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val ps = ProjectStore(File(root, repo.create("Arabisch").id))
            // An existing first take file makes the next call return take_002.mp4, with ASCII
            // digits like the id.
            ps.nextTakeFile().writeText("")
            assertEquals("p_014" to "take_002.mp4", ps.id to ps.nextTakeFile().name)
        } finally { Locale.setDefault(locale) }
    }
}
