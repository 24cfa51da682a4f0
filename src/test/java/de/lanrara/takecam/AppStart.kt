package de.lanrara.takecam

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.lanrara.takecam.stubs.Stubs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: MainActivity under Robolectric on the stand-ins of stubs/, turned to the page the
 * system property `page` names (Projects, Camera, Settings, Edit), printing what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Stubs.install()
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            val vm = ViewModelProvider(it)[TakeViewModel::class.java]
            when (System.getProperty("page")) {
                "Projects" -> vm.openProjects()
                "Settings" -> vm.openSettings()
                "Edit" -> {
                    vm.createProject(vm.nextDefaultProjectName())
                    vm.openEditor(vm.currentProjectId!!)
                }
            }
        }
        compose.waitForIdle()
        println(compose.onRoot().printToString(Int.MAX_VALUE))
    }
}
