package de.lanrara.takecam

import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * App state: the page shown, the projects and the current one, the settings (edited as pending
 * values until saved), messages, import and export.
 */
class TakeViewModel(app: Application) : AndroidViewModel(app) {

    /** Import of several videos: file [current] of [total]. */
    data class ImportProgress(val current: Int, val total: Int)

    private val store = SettingsStore(app)
    // Projects live under files/projects; the old single-project folder becomes one of them.
    private val repo = ProjectRepository(File(app.filesDir, "projects"))
        .apply { migrateLegacy(File(app.filesDir, "project")) }

    var screen by mutableStateOf(Screen.Camera)
        private set
    // The page the settings return to.
    private var settingsFrom = Screen.Camera

    var projects by mutableStateOf(emptyList<ProjectRepository.Summary>())
        private set
    /** The project new takes go into; null = none. */
    var project by mutableStateOf<ProjectStore?>(null)
        private set
    val currentProjectId: String? get() = project?.id
    /** The current project's takes as of the last [refresh]. */
    var takes by mutableStateOf(emptyList<ProjectStore.Take>())
        private set

    // Settings: written by the collectors from the store, edited by the settings page.
    var mirrorFront by mutableStateOf(true)
        internal set // a public setter would clash with setMirrorFront(), which the page calls
    var openLastProject by mutableStateOf(false)
    var startInPhoto by mutableStateOf(false)
    var askOnStart by mutableStateOf(false)
    var deleteAfterExport by mutableStateOf(false)
    var modeOrder by mutableStateOf(DEFAULT_MODE_ORDER)
    var blurFill by mutableStateOf(true)
    var previewOnDelete by mutableStateOf(false)
    var mic by mutableStateOf<MicChoice?>(null)
    /** Document-tree URI strings; null = the default place. */
    var videoFolder by mutableStateOf<String?>(null)
    var photoSeparate by mutableStateOf(false)
    var photoFolder by mutableStateOf<String?>(null)
    var singleSeparate by mutableStateOf(false)
    var singleFolder by mutableStateOf<String?>(null)
    private var settingsJob: Job? = null

    /** A string resource the editor shows, e.g. an import's outcome. */
    var editorNotice by mutableStateOf<Int?>(null)
    var importProgress by mutableStateOf<ImportProgress?>(null)
    var importJob: Job? = null
    /** Where new takes go while the editor inserts (null: at the end). */
    var insertAt by mutableStateOf<Int?>(null)

    var exportState by mutableStateOf<ExportState>(ExportState.None)
        private set
    /** The project whose takes the done dialog offers to delete (deleteAfterExport). */
    var exportedProjectId: String? = null
        private set
    /** The take number a single-take export names its file after; null for a whole project. */
    var exportTakeNumber: Int? = null
        private set
    private var exportJob: Job? = null

    init {
        refreshProjects()
        loadSettings()
        viewModelScope.launch {
            if (store.openLastProject.first()) store.lastProjectId.first()?.let { select(it) }
        }
    }

    fun backToCamera() { screen = Screen.Camera }

    fun openSettings() {
        settingsFrom = screen
        screen = Screen.Settings
    }

    fun openProject(id: String) {
        select(id)
        screen = Screen.Camera
    }

    fun openEditor(id: String) {
        select(id)
        screen = Screen.Edit
    }

    fun leaveProject() = select(null)

    /** Makes project [id] current (null: none) and keeps it as the one to reopen. */
    private fun select(id: String?) {
        insertAt = null
        project = id?.let { storeOf(it) }
        refresh()
        viewModelScope.launch {
            project?.let { store.setLastProjectId(it.id) } ?: store.clearLastProjectId()
        }
    }

    // The current project's own store, so that no second one writes over its changes.
    private fun storeOf(id: String) = project?.takeIf { it.id == id } ?: repo.open(id)

    fun refresh() { takes = project?.takes.orEmpty() }

    fun refreshProjects() { projects = repo.listOrdered() }

    fun createProject(name: String) {
        select(repo.create(name).id)
        refreshProjects()
    }

    fun renameProject(id: String, name: String) {
        storeOf(id)?.rename(name)
        refreshProjects()
    }

    fun deleteProject(id: String) {
        if (id == currentProjectId) select(null)
        repo.delete(id)
        refreshProjects()
    }

    fun nextDefaultProjectName() = repo.nextDefaultName()

    fun saveProjectOrder(ids: List<String>) {
        repo.saveOrder(ids)
        refreshProjects()
    }

    fun setMirrorFront(value: Boolean) { mirrorFront = value }
    fun changeStartInPhoto(value: Boolean) { startInPhoto = value }
    fun changeDeleteAfterExport(value: Boolean) { deleteAfterExport = value }
    fun changePreviewOnDelete(value: Boolean) { previewOnDelete = value }
    fun changeBlurFill(value: Boolean) { blurFill = value }
    fun changePhotoSeparate(value: Boolean) { photoSeparate = value }
    fun changeSingleSeparate(value: Boolean) { singleSeparate = value }
    fun changeMic(choice: MicChoice) { mic = choice }
    fun changeModeOrder(order: List<Int>) { modeOrder = order }

    /** Moves [mode] one slot up (dir -1) or down (1) in the mode order. */
    fun moveMode(mode: Int, dir: Int) {
        val i = modeOrder.indexOf(mode)
        if (i >= 0 && i + dir in modeOrder.indices)
            changeModeOrder(modeOrder.toMutableList().also { Collections.swap(it, i, i + dir) })
    }

    /** A picked document tree, or null for the default place. */
    fun changeVideoFolder(tree: Uri?) { videoFolder = keep(tree) }
    fun changePhotoFolder(tree: Uri?) { photoFolder = keep(tree) }
    fun changeSingleFolder(tree: Uri?) { singleFolder = keep(tree) }

    private fun keep(tree: Uri?) = tree?.also { FolderStorage.remember(getApplication(), it) }?.toString()

    /** Writes the pending settings to the store and leaves the page. */
    fun saveSettings() {
        settingsJob?.cancel()
        screen = settingsFrom
        viewModelScope.launch {
            store.setMirrorFront(mirrorFront)
            store.setStartInPhoto(startInPhoto)
            store.setDeleteAfterExport(deleteAfterExport)
            store.setPreviewOnDelete(previewOnDelete)
            store.setBlurFill(blurFill)
            store.setModeOrder(modeOrder)
            store.setPhotoSeparate(photoSeparate)
            store.setSingleSeparate(singleSeparate)
            mic?.let { store.setMic(it) }
            getApplication<Application>().dataStore.edit {
                store.editVideoFolder(it, videoFolder)
                store.editPhotoFolder(it, photoFolder)
                store.editSingleFolder(it, singleFolder)
            }
            closeSettings()
        }
    }

    /** Drops the pending settings and leaves the page. */
    fun discardSettings() {
        screen = settingsFrom
        viewModelScope.launch { closeSettings() }
    }

    /** Gives back the grants of trees no stored folder names, then follows the store again. */
    private suspend fun closeSettings() {
        val app = getApplication<Application>()
        val used = listOf(store.videoFolder, store.photoFolder, store.singleFolder).map { it.first() }
        app.contentResolver.persistedUriPermissions.map { it.uri.toString() }
            .filter { it !in used }.forEach { FolderStorage.forget(app, it) }
        loadSettings()
    }

    /** Follows the stored settings; pending values are overwritten. */
    private fun loadSettings() {
        settingsJob?.cancel()
        // An unset folder emits nothing below and so stays null, the default place.
        videoFolder = null
        photoFolder = null
        singleFolder = null
        val data = getApplication<Application>().dataStore.data
        val vm = this
        settingsJob = viewModelScope.launch {
            fun <T> Flow<T>.into(collector: FlowCollector<T>) = launch { collect(collector) }
            store.mirrorFront.into(MirrorFrontCollector(vm))
            store.openLastProject.into(OpenLastProjectCollector(vm))
            store.startInPhoto.into(StartInPhotoCollector(vm))
            store.askOnStart.into(AskOnStartCollector(vm))
            store.deleteAfterExport.into(DeleteAfterExportCollector(vm))
            store.modeOrder.map { parseModeOrder(it.joinToString(",")) }.into(ModeOrderCollector(vm))
            store.blurFill.into(BlurFillCollector(vm))
            store.previewOnDelete.into(PreviewOnDeleteCollector(vm))
            store.photoSeparate.into(PhotoSeparateCollector(vm))
            store.singleSeparate.into(SingleSeparateCollector(vm))
            store.mic.into(MicCollector(vm))
            data.mapNotNull { it[store.videoFolderKey] }.into(VideoFolderCollector(vm))
            data.mapNotNull { it[store.photoFolderKey] }.into(PhotoFolderCollector(vm))
            data.mapNotNull { it[store.singleFolderKey] }.into(SingleFolderModelCollector(vm))
        }
    }

    /** Shows a short message to the user. */
    fun showMessage(res: Int) = Toast.makeText(getApplication(), res, Toast.LENGTH_SHORT).show()

    /** Where single videos go: their own folder where singleSeparate says so, else the video folder. */
    fun singleTargetFolder() = if (singleSeparate) singleFolder else videoFolder

    /**
     * Renders project [id] into one video and saves it (videoFolder, else the MediaStore); with
     * [singles], each of those take indexes into a video of its own, named after its number.
     */
    fun exportProject(id: String, singles: List<Int>? = null) {
        val ps = storeOf(id) ?: return
        val clips = ps.takeClips()
        exportedProjectId = null
        exportJob = viewModelScope.launch {
            exportState = try {
                for ((number, part) in singles?.map { it + 1 to listOf(clips[it]) } ?: listOf(null to clips)) {
                    exportTakeNumber = number
                    exportState = ExportState.Running(0f)
                    val file = Exporter.newCacheFile(getApplication())
                    render(withContext(Dispatchers.IO) { Exporter.createComposition(part, blurFill) }, file)
                    exportState = ExportState.Saving
                    withContext(Dispatchers.IO) { saveToGalleryExport(file) }
                }
                if (singles == null) {
                    ps.markExported()
                    if (deleteAfterExport) exportedProjectId = id
                    refreshProjects()
                }
                ExportState.Done
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ExportState.Failed
            } finally {
                exportTakeNumber = null
            }
        }
    }

    /** Renders [composition] into [file] with Media3's Transformer, polling its progress. */
    private suspend fun render(composition: Composition, file: File) {
        val done = CompletableDeferred<Unit>()
        val transformer = Transformer.Builder(getApplication()).addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                done.complete(Unit)
            }

            override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                done.completeExceptionally(exportException)
            }
        }).build()
        transformer.start(composition, file.absolutePath)
        val progress = ProgressHolder()
        try {
            while (withTimeoutOrNull(200) { done.await() } == null) {
                if (transformer.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE)
                    exportState = ExportState.Running(progress.progress / 100f)
            }
        } finally {
            if (!done.isCompleted) transformer.cancel()
        }
    }

    /** Closes the export dialog; a running export stops. */
    fun closeExport() {
        exportJob?.cancel()
        exportState = ExportState.None
    }

    /** The done dialog's choice: deletes the exported project's takes. */
    fun deleteExportedTakes() {
        exportedProjectId?.let { storeOf(it)?.clear() }
        refresh()
        refreshProjects()
        closeExport()
    }

    // Camera page: the way to the projects.
    fun openProjects() {
        refreshProjects()
        screen = Screen.Projects
    }

    // Editor page: moves (or with [copy] copies) the current project's take [index] to the end of project [id].
    fun moveTakeTo(index: Int, id: String, copy: Boolean) {
        val source = project ?: return
        val ok = repo.open(id)?.run { moveTakeFrom(source, source.takes[index].file, takes.size, copy, index) } == true
        editorNotice = if (copy) (if (ok) R.string.take_copied else R.string.take_copy_failed)
            else if (ok) R.string.take_moved else R.string.take_move_failed
        refresh()
        refreshProjects()
    }
}
