/*
 * Launches MainActivity under Robolectric, optionally moves the TakeViewModel to another page,
 * waits for Compose to settle and prints the semantics tree as indented text lines. The page comes
 * from the system property `page`; any other value, or none, makes no call and prints the page the
 * activity opens on.
 */
package de.lanrara.takecam

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.lanrara.takecam.stubs.Stubs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity under Robolectric on the stand-ins of stubs/, turned to the page the
 * system property `page` names (Projects, Camera, Settings, Edit), printing the texts it shows:
 * [a description], (a switch's state).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Called before the launch, so whatever it sets up is already in place when the activity
        // is created.
        Stubs.install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                val vm = ViewModelProvider(it)[TakeViewModel::class.java]
                when (System.getProperty("page")) {
                    "Projects" -> vm.openProjects()
                    "Settings" -> vm.openSettings()
                    "Edit" -> {
                        // The editor needs a project id, so a project is created first; the `!!`
                        // relies on createProject having set currentProjectId.
                        vm.createProject(vm.nextDefaultProjectName())
                        vm.openEditor(vm.currentProjectId!!)
                    }
                }
            }
            // Lets the recomposition caused by the page switch finish before the tree is read.
            compose.waitForIdle()
            print(compose.onRoot().fetchSemanticsNode(), "")
        }
    }

    /**
     * Recursive walk: a node's texts, descriptions in brackets and toggle state in parentheses go
     * on one line. Only nodes that printed something indent their children, so a plain layout node
     * adds no level: Column > Row > Text prints the text at the Column's indent.
     */
    private fun print(node: SemanticsNode, indent: String) {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            listOfNotNull(c.getOrNull(SemanticsProperties.ToggleableState)?.let { "($it)" })
        if (texts.isNotEmpty()) println(indent + texts.joinToString(" "))
        node.children.forEach { print(it, if (texts.isEmpty()) indent else "$indent  ") }
    }
}
