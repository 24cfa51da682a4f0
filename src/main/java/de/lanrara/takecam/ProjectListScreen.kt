/*
 * Shows the project list with a header, a lazy list of project cards, a row of bottom actions, and
 * dialogs to create, rename and delete projects. The list is split into active projects (no
 * exportedAt) and exported ones. The user reorders them by long-press dragging. ProjectListScreen
 * owns the dragged key, the drag offset and an auto-scroll loop. Each ProjectRow reads that state
 * through lambdas and swaps entries in a local copy of vm.projects. The new order is sent to
 * vm.saveProjectOrder only when a drag ends, or when it is cancelled on the dragged row. Dialog
 * visibility is driven by three state variables that the rows set through callbacks, and
 * thumbnails are loaded on the IO dispatcher.
 */
package de.lanrara.takecam

import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Screen-level state lives here: which dialog is open, the local list order and the drag state.
 * Rows never open dialogs themselves; they hand the chosen summary back through onRename and
 * onDelete.
 */
@Composable
fun ProjectListScreen(vm: TakeViewModel) {
    var showNewProject by remember { mutableStateOf(false) }
    // A non-null value opens the matching dialog for that summary. Cancel or confirm sets it back
    // to null, which removes the dialog from composition.
    var renameTarget by remember { mutableStateOf<ProjectRepository.Summary?>(null) }
    var deleteTarget by remember { mutableStateOf<ProjectRepository.Summary?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.backToCamera() }) {
                Icon(painter = painterResource(R.drawable.ic_back), contentDescription = null)
            }
            Text(
                text = stringResource(R.string.projects),
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = { vm.openSettings() }) {
                Icon(painter = painterResource(R.drawable.ic_settings), contentDescription = null)
            }
        }

        // The placeholder takes the remaining weight, just as the list does, so the action row
        // stays at the bottom even when there are no projects.
        if (vm.projects.isEmpty()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(text = stringResource(R.string.no_projects))
            }
        } else {
            // Lokale Reihenfolge: waehrend des Dragens wird nur diese Kopie
            // umsortiert, persistiert wird erst am Drag-Ende.
            val listItems = vm.projects
            // The copy is keyed on vm.projects. remember compares keys with equals, so when the
            // view model delivers a different list, the local order is replaced by it and any
            // swaps not yet saved are dropped.
            val orderedProjects = remember(listItems) { mutableStateOf(listItems) }
            val listState = rememberLazyListState()
            // Key des gezogenen Eintrags, null = kein Drag
            var dragKey by remember { mutableStateOf<String?>(null) }
            // Verschiebung des gezogenen Eintrags relativ zu seiner Layout-Position
            var dragOffset by remember { mutableFloatStateOf(0f) }
            val density = LocalDensity.current
            // This must equal the LazyColumn spacing below. It is added to a neighbour's height
            // when the drag offset is corrected after a swap, so a mismatch would make the dragged
            // row jump.
            val itemGapPx = with(density) { 12.dp.toPx() } // = verticalArrangement

            // Aufteilung in zwei Blöcke: aktive Projekte oben, exportierte darunter
            val active = orderedProjects.value.filter { it.exportedAt == null }
            // Both blocks are filtered from the same ordered list, so each keeps its relative
            // order from orderedProjects. Only the split decides which block a project appears in.
            val exported = orderedProjects.value.filter { it.exportedAt != null }

            // Auto-Scroll: liegt der gezogene Eintrag naeher als 64dp am
            // Viewport-Rand, scrollt die Liste in diese Richtung.
            LaunchedEffect(dragKey) {
                // The effect restarts whenever dragKey changes. With null it returns at once, and
                // when a drag ends the running loop is cancelled because its key changed, so
                // scrolling only happens while a row is held.
                val key = dragKey ?: return@LaunchedEffect
                val threshold = with(density) { 64.dp.toPx() }
                // Runs about every 16 ms until the effect is cancelled. Each pass moves the list
                // by at most 16 px, which gives a steady scroll speed while the row stays near an
                // edge.
                while (true) {
                    val itemInfo = listState.layoutInfo.visibleItemsInfo
                        .find { it.key == key }
                    // If the dragged row has scrolled out of visibleItemsInfo, this pass does
                    // nothing and the loop simply waits for the next tick.
                    if (itemInfo != null) {
                        // This is the row's visual centre, because graphicsLayer shifts it by
                        // dragOffset. Example: offset 900, size 120, dragOffset 40 gives 1000.
                        // With viewportEnd 1100 and a 160 px threshold, 1000 > 940, so the list
                        // scrolls down by 16.
                        val center = itemInfo.offset + itemInfo.size / 2f + dragOffset
                        val scroll = when {
                            center > listState.layoutInfo.viewportEndOffset - threshold -> 16f
                            center < listState.layoutInfo.viewportStartOffset + threshold -> -16f
                            else -> 0f
                        }
                        if (scroll != 0f) {
                            // Scroll-Betrag in den Drag-Offset uebernehmen,
                            // damit der Eintrag unter dem Finger bleibt
                            val before = dragOffset
                            // scrollBy returns what was actually consumed. That is less than 16,
                            // or 0, at either end of the list. Adding only that amount cancels the
                            // row's layout shift exactly, so it stays under the finger.
                            val consumed = listState.scrollBy(scroll)
                            dragOffset = before + consumed
                        }
                    }
                    delay(16)
                }
            }

            // The list keeps scrolling freely during a drag. Only the dragged row is moved by
            // translation; every other row keeps its layout slot until a swap changes the list.
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are keyed by project id. The same id is matched against dragKey and
                // visibleItemsInfo keys, so ids must be unique across both blocks and must differ
                // from the "divider" key.
                items(active, key = { it.id }) { project ->
                    ProjectRow(
                        project = project,
                        vm = vm,
                        orderedProjects = orderedProjects,
                        listState = listState,
                        itemGapPx = itemGapPx,
                        dragKey = { dragKey },
                        onDragKeyChange = { dragKey = it },
                        dragOffset = { dragOffset },
                        onDragOffsetChange = { dragOffset = it },
                        onRename = { renameTarget = it },
                        onDelete = { deleteTarget = it }
                    )
                }

                // Trenner zwischen aktiven und exportierten Projekten
                if (active.isNotEmpty() && exported.isNotEmpty()) {
                    // The divider only appears when both blocks have entries. It is a normal list
                    // item, so it also shows up in visibleItemsInfo.
                    item(key = "divider") {
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    }
                }

                items(exported, key = { it.id }) { project ->
                    ProjectRow(
                        project = project,
                        vm = vm,
                        orderedProjects = orderedProjects,
                        listState = listState,
                        itemGapPx = itemGapPx,
                        dragKey = { dragKey },
                        onDragKeyChange = { dragKey = it },
                        dragOffset = { dragOffset },
                        onDragOffsetChange = { dragOffset = it },
                        onRename = { renameTarget = it },
                        onDelete = { deleteTarget = it }
                    )
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            EditActionButton(R.drawable.ic_add, R.string.new_project, true, false) { showNewProject = true }
            // The button to leave the current project is only offered while a current project is
            // set.
            if (vm.currentProjectId != null) {
                EditActionButton(R.drawable.ic_close, R.string.no_project, true, false) { vm.leaveProject() }
            }
            EditActionButton(R.drawable.ic_check, R.string.insert_done, true, false) { vm.backToCamera() }
        }
    }

    ExportDialogs(vm)

    if (showNewProject) {
        // This state is remembered inside the if branch, so it is forgotten when the dialog
        // closes. Each opening therefore starts from a fresh nextDefaultProjectName().
        var name by remember { mutableStateOf(vm.nextDefaultProjectName()) }
        // Create stays disabled while the name is empty or only whitespace. The name is passed to
        // createProject exactly as typed.
        IconDialog(
            title = stringResource(R.string.new_project_title),
            content = { ProjectNameField(name) { name = it } },
            buttons = {
                EditActionButton(R.drawable.ic_close, R.string.cancel, true, false) { showNewProject = false }
                EditActionButton(R.drawable.ic_check, R.string.create, name.isNotBlank(), false) {
                    // The flag is cleared before the project is created, so the dialog leaves
                    // composition in the same frame as the action.
                    showNewProject = false
                    vm.createProject(name)
                }
            }
        )
    }

    // The state is keyed on target.id. Opening the dialog for another project resets the field to
    // that project's current name instead of keeping the old text.
    renameTarget?.let { target ->
        var name by remember(target.id) { mutableStateOf(target.name) }
        IconDialog(
            title = stringResource(R.string.rename_title),
            content = { ProjectNameField(name) { name = it } },
            buttons = {
                EditActionButton(R.drawable.ic_close, R.string.cancel, true, false) { renameTarget = null }
                EditActionButton(R.drawable.ic_check, R.string.save, name.isNotBlank(), false) {
                    renameTarget = null
                    vm.renameProject(target.id, name)
                }
            }
        )
    }

    // Deleting needs a second confirmation here. The project name is put into the title through a
    // format argument.
    deleteTarget?.let { target ->
        IconDialog(
            title = stringResource(R.string.delete_project_title, target.name),
            buttons = {
                EditActionButton(R.drawable.ic_close, R.string.cancel, true, false) { deleteTarget = null }
                EditActionButton(R.drawable.ic_delete, R.string.delete, true, false) {
                    deleteTarget = null
                    vm.deleteProject(target.id)
                }
            }
        )
    }
}

/**
 * Wraps a ProjectCard with the drag gesture and its visual lift. Drag state arrives as getter
 * lambdas, so dragOffset is read inside graphicsLayer and gesture callbacks rather than during
 * composition. onDragEnd clears the drag state and saves the order. onDragCancel saves only when
 * this row was the one being dragged, which it checks before clearing the key.
 */
@Composable
private fun LazyItemScope.ProjectRow(
    project: ProjectRepository.Summary,
    vm: TakeViewModel,
    orderedProjects: MutableState<List<ProjectRepository.Summary>>,
    listState: LazyListState,
    itemGapPx: Float,
    dragKey: () -> String?,
    onDragKeyChange: (String?) -> Unit,
    dragOffset: () -> Float,
    onDragOffsetChange: (Float) -> Unit,
    onRename: (ProjectRepository.Summary) -> Unit,
    onDelete: (ProjectRepository.Summary) -> Unit
) {
    val isDragging = dragKey() == project.id
    // Only the dragged row skips animateItem. After a swap its slot jumps, and the offset
    // correction already makes up for that; the other rows animate into their new places. zIndex 1
    // draws it above its neighbours.
    val rowModifier = Modifier
        .then(if (isDragging) Modifier else Modifier.animateItem())
        .zIndex(if (isDragging) 1f else 0f)
        .graphicsLayer {
            // Reading dragOffset() inside this block ties it to the layer. Offset changes then
            // update the drawing without recomposing the row.
            translationY = if (isDragging) dragOffset() else 0f
            scaleX = if (isDragging) 1.03f else 1f
            scaleY = if (isDragging) 1.03f else 1f
            shadowElevation = if (isDragging) 24f else 0f
        }
        .pointerInput(project.id, orderedProjects) {
            // The gesture starts only after a long press, so a normal tap still reaches the card's
            // clickable. On each move the row may swap only with its direct neighbour in
            // orderedProjects, in the direction of the offset's sign. That neighbour must be
            // visible and in the same block. The swap happens once the dragged centre passes the
            // neighbour's centre. pointerInput restarts when orderedProjects is replaced.
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    onDragKeyChange(project.id)
                    onDragOffsetChange(0f)
                },
                onDrag = { change, drag ->
                    change.consume()
                    onDragOffsetChange(dragOffset() + drag.y)

                    val list = orderedProjects.value
                    val fromIdx = list.indexOfFirst { it.id == project.id }
                    val draggedItem = listState.layoutInfo.visibleItemsInfo
                        .find { it.key == project.id }
                    if (fromIdx < 0 || draggedItem == null) return@detectDragGesturesAfterLongPress

                    // Swap nur mit dem direkten, sichtbaren Nachbarn in
                    // Bewegungsrichtung und nur innerhalb desselben Blocks
                    val projectGroup = project.exportedAt != null
                    val toIdx = if (dragOffset() > 0f) fromIdx + 1 else fromIdx - 1
                    val target = list.getOrNull(toIdx) ?: return@detectDragGesturesAfterLongPress
                    val targetInfo = listState.layoutInfo.visibleItemsInfo
                        .find { it.key == target.id } ?: return@detectDragGesturesAfterLongPress
                    if ((target.exportedAt != null) != projectGroup) return@detectDragGesturesAfterLongPress
                    val draggedCenter = draggedItem.offset + draggedItem.size / 2f + dragOffset()
                    val targetCenter = targetInfo.offset + targetInfo.size / 2f
                    val crossed = if (dragOffset() > 0f) draggedCenter > targetCenter
                                  else draggedCenter < targetCenter
                    if (crossed) {
                        // Positions are exchanged in a fresh list instead of the current one.
                        // Assigning a new value is what lets Compose see the change.
                        val newList = list.toMutableList()
                        Collections.swap(newList, fromIdx, toIdx)
                        // Writing the state recomposes ProjectListScreen, which re-splits the
                        // blocks and lays the rows out in the new order.
                        orderedProjects.value = newList
                        // The row's layout slot moved by the neighbour's height plus the gap, so
                        // the offset is moved back by the same amount. Example: dragging down with
                        // offset 140, neighbour 120 px and gap 30 px gives 140 - 150 = -10.
                        onDragOffsetChange(
                            if (dragOffset() > 0f) dragOffset() - (targetInfo.size + itemGapPx)
                            else dragOffset() + (targetInfo.size + itemGapPx)
                        )
                    }
                },
                onDragEnd = {
                    onDragKeyChange(null)
                    onDragOffsetChange(0f)
                    vm.saveProjectOrder(orderedProjects.value.map { it.id })
                },
                onDragCancel = {
                    val dragging = dragKey() == project.id
                    onDragKeyChange(null)
                    onDragOffsetChange(0f)
                    if (dragging) vm.saveProjectOrder(orderedProjects.value.map { it.id })
                }
            )
        }

    // Rename and delete go back up to the screen's dialogs. Open, edit and export call the view
    // model directly with the project id.
    ProjectCard(
        project = project,
        modifier = rowModifier,
        onClick = { vm.openProject(project.id) },
        onRename = { onRename(project) },
        onEdit = { vm.openEditor(project.id) },
        onExport = { vm.exportProject(project.id) },
        onDelete = { onDelete(project) }
    )
}

/**
 * The field keeps its own TextFieldValue with the whole initial text selected, so typing replaces
 * the suggested name. initial is only read on first composition, and the caller keeps its own copy
 * through onChange.
 */
@Composable
private fun ProjectNameField(initial: String, onChange: (String) -> Unit) {
    var value by remember {
        mutableStateOf(TextFieldValue(initial, TextRange(0, initial.length)))
    }
    val focusRequester = remember { FocusRequester() }
    // Unit as key runs this once each time the field enters composition, which means once per
    // opened dialog.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    OutlinedTextField(
        value = value,
        onValueChange = {
            value = it
            onChange(it.text)
        },
        modifier = Modifier.focusRequester(focusRequester),
        textStyle = TextStyle(textAlign = TextAlign.Center),
        label = { Text(stringResource(R.string.project_name)) },
        singleLine = true
    )
}

/**
 * menuOpen is local to each card. The row modifier is applied first, so the drag translation,
 * scale and shadow cover the whole card.
 */
@Composable
private fun ProjectCard(
    project: ProjectRepository.Summary,
    modifier: Modifier,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onEdit: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit
) {
    var menuOpen by remember { mutableStateOf(false) }
    Card(modifier = modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProjectThumbnail(project)

            Column(
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(text = project.name)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = projectInfo(project))
                    // Ausrichtungssymbol: Quer- oder Hochformat
                    project.rotation?.let { rot ->
                        val landscape = rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270
                        // Rotations of 90 or 270 count as landscape. Any other value, such as 0 or
                        // 180, shows the portrait icon. A null rotation shows no icon at all.
                        Icon(
                            painter = painterResource(
                                if (landscape) R.drawable.ic_format_landscape else R.drawable.ic_format_portrait
                            ),
                            contentDescription = stringResource(
                                if (landscape) R.string.format_landscape else R.string.format_portrait
                            ),
                            modifier = Modifier.padding(start = 8.dp).size(18.dp)
                        )
                    }
                }
            }

            // Grüner Haken – Projekt schon exportiert
            if (project.exportedAt != null) {
                // This marker is only present for exported projects, the same test that puts them
                // into the lower block.
                Icon(
                    painter = painterResource(R.drawable.ic_check),
                    contentDescription = stringResource(R.string.exported),
                    tint = Color(0xFF2E7D32),
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
            }

            // The menu is placed in the same Box as the button, so it opens anchored at the
            // button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.project_menu))
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.rename)) },
                        onClick = { menuOpen = false; onRename() }
                    )
                    // Edit and Export stay disabled while the project has no takes. Rename and
                    // delete are always available.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.edit)) },
                        enabled = project.takeCount > 0,
                        onClick = { menuOpen = false; onEdit() }
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.export)) },
                        enabled = project.takeCount > 0,
                        onClick = { menuOpen = false; onExport() }
                    )
                    // This item does not delete anything itself. onDelete only opens the
                    // confirmation dialog on the screen.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.delete_project_yes)) },
                        onClick = { menuOpen = false; onDelete() }
                    )
                }
            }
        }
    }
}

/**
 * The keys are the id, the first take's lastModified() and takeCount. A change in any of them
 * reloads the image. Until loading finishes, or when thumbFile is null, a grey 64 dp box is shown.
 */
@Composable
private fun ProjectThumbnail(project: ProjectRepository.Summary) {
    val thumb by produceState<ImageBitmap?>(
        null,
        project.id,
        project.firstTake?.lastModified(),
        project.takeCount
    ) {
        // The suspend block returned by loadThumbnail runs on Dispatchers.IO. A null thumbFile
        // sets the value to null instead.
        value = project.thumbFile?.let { withContext(Dispatchers.IO, project.loadThumbnail(it)) }
    }
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.LightGray),
        contentAlignment = Alignment.TopStart
    ) {
        thumb?.let { bm ->
            Image(
                bitmap = bm,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * The duration is cut down to whole seconds and shown as m:ss with no hour field. For example,
 * 3725000 ms gives 3725 s, shown as "62:05".
 */
@Composable
private fun projectInfo(project: ProjectRepository.Summary): String {
    val sec = project.totalDurationMs / 1000
    val dur = String.format("%d:%02d", sec / 60, sec % 60)
    // The take count is used both to pick the plural form and as the format argument.
    val takes = pluralStringResource(R.plurals.take_count, project.takeCount, project.takeCount)
    return "$takes · $dur"
}
