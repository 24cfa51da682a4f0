/*
 * Hosts the whole UI in one Compose tree, where the activity's TakeViewModel decides which page
 * shows and each page reads and changes state through it.
 */
package de.lanrara.takecam

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme

/** Start of the app: shows the page the model names. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same model across configuration changes, so the page and pending
     * settings survive them.
     */
    private val vm: TakeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // vm.screen is Compose state, so changing it recomposes into the matching page.
                when (vm.screen) {
                    Screen.Projects -> ProjectListScreen(vm)
                    Screen.Camera -> CameraScreen(vm)
                    Screen.Settings -> SettingsScreen(vm, vm.mirrorFront, vm.openLastProject, vm.deleteAfterExport, vm.previewOnDelete)
                    Screen.Edit -> EditScreen(vm)
                }
            }
        }
    }
}
