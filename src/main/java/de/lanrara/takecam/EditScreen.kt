/*
 * Project editor built on one ExoPlayer playlist with an item per take, each clipped to its trim.
 * All positions are project milliseconds; the helpers at, startOf and seek convert them to a take
 * index and offset for the player. A 40 ms loop reads the position back while playing and stops at
 * limitEnd, which is how tapping a tile plays only that take. Edits call ProjectStore and then
 * vm.refresh(); the new vm.takes rebuilds the take list, which reloads the playlist. A deleted
 * take stays pending with undo for 5 s, and its file is finalized on timeout, on the next delete
 * or when the project is left.
 */
package de.lanrara.takecam

import android.app.Application
import android.content.ActivityNotFoundException
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Editor des mit [TakeViewModel.openEditor] geöffneten Projekts: spielt die Takes nacheinander ab,
 * schneidet, teilt, dreht, ordnet um, löscht (mit Rückgängig), verschiebt oder kopiert Takes in
 * andere Projekte, fügt Aufnahmen oder Videos vom Gerät ein und exportiert.
 * Positionen sind Projektzeit in ms: die Spieldauern der Takes hintereinander.
 */
@Composable
fun EditScreen(vm: TakeViewModel) {
    // Without an open project the page shows nothing.
    val ps = vm.project ?: return
    // Rebuilt when vm.takes changes after an edit; durationMs is the play length endMs − startMs,
    // not the file's full length.
    val takes = remember(ps, vm.takes) {
        ps.takeClips().map {
            EditorTake(it.file, ps.takeThumbFile(it.file), it.endMs - it.startMs, it.fullMs, it.startMs, it.endMs, it.fit, it.rotation)
        }
    }
    // Stand beim Öffnen, für „Zurücksetzen“.
    val start = remember(ps) { ps.snapshot() }
    val context = LocalContext.current
    // Read by the listener and the playback loop, so they see the current list without restarting.
    val takesNow = rememberUpdatedState(takes)
    // Starts at 9:16 portrait; the player listener updates it.
    val aspect = remember { mutableFloatStateOf(9f / 16f) }
    val playing = remember { mutableStateOf(false) }
    val posMs = remember { mutableFloatStateOf(0f) }
    // Projektposition, an der die Wiedergabe anhält (Antippen eines Takes spielt nur ihn).
    val limitEnd = remember { mutableStateOf<Long?>(null) }
    // One player for the page's lifetime; PlayerDisposable receives it with the listener.
    val player = remember { ExoPlayer.Builder(context).build() }
    var menu by remember { mutableStateOf(false) }
    var takeMenu by remember { mutableStateOf(false) }
    var slot by remember { mutableStateOf<Int?>(null) }
    var importAt by remember { mutableIntStateOf(0) }
    // Take-Index und ob kopiert (statt verschoben) wird, solange die Projektwahl offen ist.
    var transfer by remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    var pending by remember { mutableStateOf<ProjectStore.PendingDelete?>(null) }
    var zoom by remember { mutableFloatStateOf(0.05f) } // dp je ms der Zeitleiste
    // Each pinch factor multiplies the zoom, clamped to 0.005..0.5; at 0.05, doubling gives 0.1,
    // so a 10 s take grows from 500 to 1000 dp.
    val pinch = rememberUpdatedState<(Float) -> Unit> { zoom = (zoom * it).coerceIn(0.005f, 0.5f) }

    fun seek(ms: Long) {
        // With takes of 3000 and 2000 ms, seek(4000) gives item 1 at offset 1000.
        val (i, off) = takesNow.value.at(ms)
        player.seekTo(i, off)
        posMs.floatValue = ms.toFloat()
    }

    // Die Datei des gelöschten Takes verschwindet erst, wenn das Rückgängig weg ist.
    fun finalize() {
        // Cleared after finalizing, so the same delete can't be finalized twice.
        pending?.let(ps::finalizeDelete)
        pending = null
    }

    DisposableEffect(player) {
        val listener = EditScreenListener(aspect, playing, takesNow, posMs, limitEnd)
        player.addListener(listener)
        PlayerDisposable(player, listener)
    }
    // Leaving the project or the page makes a pending delete final.
    DisposableEffect(ps) { onDispose { finalize() } }
    // Keyed on pending, so a new delete restarts the 5 s; undo sets it to null, which cancels the
    // wait.
    LaunchedEffect(pending) {
        if (pending != null) {
            delay(5000)
            finalize()
        }
    }
    LaunchedEffect(takes) {
        player.setMediaItems(takes.map {
            MediaItem.Builder().setUri(Uri.fromFile(it.file)).setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder().setStartPositionMs(it.startMs)
                    // As in the export: an end at the full length lets the clip run to its natural end.
                    .apply { if (it.endMs < it.fullMs) setEndPositionMs(it.endMs) }.build()
            ).build()
        })
        player.prepare()
        // Keeps the old position across edits, clamped to the new total, so a shortened project
        // doesn't seek past its end.
        seek(minOf(posMs.floatValue.toLong(), takes.sumOf { it.durationMs }))
    }
    LaunchedEffect(playing.value) {
        while (playing.value) {
            // Project position = start of the current item plus the player's position within that
            // item.
            posMs.floatValue = (takesNow.value.startOf(player.currentMediaItemIndex) + player.currentPosition).toFloat()
            limitEnd.value?.let {
                if (posMs.floatValue >= it) {
                    player.pause()
                    seek(it - 1) // last moment of the take, not the next one's start
                    limitEnd.value = null
                }
            }
            delay(40)
        }
    }
    // Each new notice restarts its own 3 s before it is cleared.
    vm.editorNotice?.let { LaunchedEffect(it) { delay(3000); vm.editorNotice = null } }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) vm.importJob = vm.viewModelScope.launch {
            vm.importVideoFiles(importAt, ps, uris, vm.getApplication<Application>())
        }
    }
    val pos = posMs.floatValue.toLong()
    val total = takes.sumOf { it.durationMs }
    // Recomputed on every frame of the position, for the buttons, the info line and the trim
    // actions.
    val (cur, off) = takes.at(pos)

    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ vm.openProjects() }) {
                Icon(painterResource(R.drawable.ic_back), stringResource(R.string.back))
            }
            Text(ps.name, Modifier.weight(1f))
            Box {
                IconButton({ menu = true }) {
                    Icon(painterResource(R.drawable.ic_more), stringResource(R.string.more))
                }
                DropdownMenu(menu, { menu = false }) {
                    // 90 and 270 count as landscape; the menu toggles between 0 and 90.
                    val landscape = ps.rotation == Surface.ROTATION_90 || ps.rotation == Surface.ROTATION_270
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.menu_rotate)) },
                        leadingIcon = {
                            Icon(
                                painterResource(if (landscape) R.drawable.ic_format_landscape else R.drawable.ic_format_portrait),
                                stringResource(if (landscape) R.string.project_landscape else R.string.project_portrait),
                            )
                        },
                        onClick = {
                            menu = false
                            ps.setRotation(if (landscape) Surface.ROTATION_0 else Surface.ROTATION_90)
                            vm.refreshProjects()
                        },
                    )
                    MenuItem(R.string.export, takes.isNotEmpty()) { menu = false; vm.exportProject(ps.id) }
                    MenuItem(R.string.export_all_single, takes.isNotEmpty()) {
                        menu = false
                        // Passing every take index exports each take as its own file.
                        vm.exportProject(ps.id, takes.indices.toList())
                    }
                    MenuItem(R.string.reset) {
                        menu = false
                        // An open delete is undone by the snapshot; takes added since are orphans then.
                        pending = null
                        // Restores the snapshot taken on opening, then removes files no longer
                        // referenced.
                        ps.restore(start)
                        ps.cleanupOrphans()
                        vm.refresh()
                        vm.refreshProjects()
                    }
                }
            }
        }

        if (takes.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.edit_no_takes))
            }
        } else {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The TextureView is handed to the player once, when the view is created.
                AndroidView({ TextureView(it).also(player::setVideoTextureView) }, Modifier.aspectRatio(aspect.floatValue))
                Row(
                    Modifier.align(Alignment.BottomCenter).padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OverlayIconButton(R.drawable.ic_chevron_left, R.string.previous_take, cur > 0, { seek(takes.startOf(cur - 1)) })
                    OverlayIconButton(
                        if (playing.value) R.drawable.ic_pause else R.drawable.ic_play,
                        if (playing.value) R.string.pause else R.string.play,
                        true,
                        {
                            // Play clears any single-take limit, and at the end it starts again
                            // from 0.
                            if (playing.value) player.pause() else {
                                limitEnd.value = null
                                if (pos >= total) seek(0)
                                player.play()
                            }
                        },
                    )
                    OverlayIconButton(R.drawable.ic_chevron_right, R.string.next_take, cur < takes.lastIndex, { seek(takes.startOf(cur + 1)) })
                    Text("${clock(pos)} / ${clock(total)}", color = Color.White, modifier = Modifier.background(Color.Black.copy(alpha = 0.35f)))
                }
            }
            // Timeline: frames of each take at its play length; pinch zooms, a tap seeks.
            Box(Modifier.fillMaxWidth().pointerInput(Unit) { awaitEachGesture { trackPinch(pinch) } }.horizontalScroll(rememberScrollState())) {
                // Tap x in pixels → dp → ms: at 150 dp with zoom 0.05, the seek goes to 3000 ms.
                Row(Modifier.pointerInput(Unit) { detectTapGestures { seek((it.x.toDp().value / zoom).toLong()) } }) {
                    takes.forEach { ClipFrames(it, (it.durationMs * zoom).dp) }
                }
                // The red playhead sits at position × zoom dp, on the same scale as the frames.
                Box(Modifier.offset(x = (posMs.floatValue * zoom).dp).size(2.dp, 48.dp).background(Color.Red))
            }
            Text(stringResource(R.string.timeline_zoom_hint), style = MaterialTheme.typography.labelSmall)
        }

        // Takes in order, with an insert point before each and at the end.
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Inclusive range, so there are takes.size + 1 insert points; the last one has no tile
            // after it.
            for (i in 0..takes.size) {
                IconButton({ slot = i }) {
                    Icon(painterResource(R.drawable.ic_add), stringResource(R.string.insert_here))
                }
                takes.getOrNull(i)?.let { t ->
                    TakeTile(t, i == cur, {
                        seek(takes.startOf(i))
                        // Playback stops at the next take's start, so a tap plays only this take.
                        limitEnd.value = takes.startOf(i + 1)
                        player.play()
                    }) {
                        // Clamped to the list; refreshes only when the store reports a move.
                        if (ps.moveTake(i, (i + it).coerceIn(0, takes.lastIndex))) vm.refresh()
                    }
                }
            }
        }

        if (takes.isNotEmpty()) {
            val t = takes[cur]
            // Where the position lies in the take's file.
            val at = t.startMs + off
            // Both trim actions must leave at least this length.
            val min = ProjectStore.minTrimMs(t.fullMs)
            // Fit 2 always blurs, and fit 0 follows the global setting; && binds tighter than ||.
            val blur = t.fit == 2 || t.fit == 0 && vm.blurFill
            Text(
                stringResource(R.string.takes_info, cur + 1, takes.size) + " · " +
                    stringResource(R.string.trim_info, clock(t.durationMs), clock(t.fullMs)) + " · " +
                    stringResource(R.string.trim_position, clock(off)),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // Enabled only if the part from here to the end is long enough; with endMs 8000
                // and the cursor at 7500, a minimum above 500 disables it.
                EditActionButton(R.drawable.ic_trim_start, R.string.trim_start_here, t.endMs - at >= min, false) {
                    // The cut point becomes the take's start, so the position moves there.
                    posMs.floatValue = takes.startOf(cur).toFloat()
                    ps.setTrim(cur, at, t.endMs)
                    vm.refresh()
                }
                EditActionButton(R.drawable.ic_trim_end, R.string.trim_end_here, at - t.startMs >= min, false) {
                    ps.setTrim(cur, t.startMs, at)
                    vm.refresh()
                }
                EditActionButton(R.drawable.ic_split, R.string.split, true, false) {
                    // The store refuses cuts too near an edge; the notice then explains why.
                    if (ps.splitTake(cur, at)) vm.refresh() else vm.editorNotice = R.string.split_too_close
                }
                // Fit 1 is bars and fit 2 is blur; the selected state follows the blur value
                // above.
                EditActionButton(R.drawable.ic_bars, R.string.take_bars, true, !blur) { ps.setFit(cur, 1); vm.refresh() }
                EditActionButton(R.drawable.ic_blur, R.string.take_blur, true, blur) { ps.setFit(cur, 2); vm.refresh() }
                EditActionButton(R.drawable.ic_rotate, R.string.take_rotate, true, false) { ps.rotateTake(cur); vm.refresh() }
                EditActionButton(R.drawable.ic_delete, R.string.delete, true, false) {
                    // Any earlier pending delete is made final first, so only the latest delete
                    // can be undone.
                    finalize()
                    pending = ps.removeTakeAt(cur)
                    vm.refresh()
                }
                Box {
                    EditActionButton(R.drawable.ic_more, R.string.more, true, false) { takeMenu = true }
                    DropdownMenu(takeMenu, { takeMenu = false }) {
                        for ((label, copy) in listOf(R.string.move_to_project to false, R.string.copy_to_project to true)) {
                            MenuItem(label) {
                                takeMenu = false
                                // Moving or copying needs at least one other project.
                                if (vm.projects.any { it.id != ps.id }) transfer = cur to copy
                                else vm.editorNotice = R.string.move_no_other
                            }
                        }
                        MenuItem(R.string.export_single) { takeMenu = false; vm.exportProject(ps.id, listOf(cur)) }
                    }
                }
            }
            Text(stringResource(R.string.edit_takes_info), style = MaterialTheme.typography.bodySmall)
        }

        pending?.let { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.take_deleted), Modifier.weight(1f))
                TextButton({
                    pending = null
                    // Refreshes only if the store could restore the take.
                    if (ps.undoDelete(p)) vm.refresh()
                }) { Text(stringResource(R.string.undo)) }
            }
        }
        vm.editorNotice?.let { Text(stringResource(it)) }
    }

    slot?.let { at ->
        IconDialog(stringResource(R.string.insert_menu)) {
            EditActionButton(R.drawable.ic_videocam, R.string.insert_camera, true, false) {
                slot = null
                // The camera page records into this project at that point (insert mode).
                vm.insertAt = at
                vm.backToCamera()
            }
            EditActionButton(R.drawable.ic_gallery, R.string.insert_gallery, true, false) {
                slot = null
                importAt = at
                // Devices without a content picker throw here; the notice tells the user.
                try {
                    picker.launch("video/*")
                } catch (e: ActivityNotFoundException) {
                    vm.editorNotice = R.string.import_no_picker
                }
            }
            EditActionButton(R.drawable.ic_close, R.string.cancel, true, false) { slot = null }
        }
    }

    transfer?.let { (index, copy) ->
        IconDialog(
            stringResource(if (copy) R.string.copy_dialog_title else R.string.move_dialog_title),
            {
                Column {
                    Text(stringResource(if (copy) R.string.copy_banner else R.string.move_banner))
                    vm.projects.filter { it.id != ps.id }.forEach { p ->
                        Text(p.name, Modifier.fillMaxWidth().clickable {
                            transfer = null
                            // Closes the dialog first, then hands the take, the target and the
                            // copy flag to the view model.
                            vm.moveTakeTo(index, p.id, copy)
                        }.padding(vertical = 12.dp))
                    }
                }
            },
        ) { EditActionButton(R.drawable.ic_close, R.string.cancel, true, false) { transfer = null } }
    }

    vm.importProgress?.let { p ->
        IconDialog(
            stringResource(R.string.importing_title),
            {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.importing_progress, p.current, p.total))
                    // Progress is the fraction current/total.
                    LinearProgressIndicator({ p.current.toFloat() / p.total }, Modifier.fillMaxWidth())
                }
            },
        ) { EditActionButton(R.drawable.ic_close, R.string.cancel, true, false) { vm.importJob?.cancel() } }
    }

    ExportDialogs(vm)
}

/** Ein Take als Kachel: Vorschaubild, Spieldauer; lang drücken und ziehen ordnet ihn um ([onMove]: Plätze). */
@Composable
private fun TakeTile(take: EditorTake, selected: Boolean, onClick: () -> Unit, onMove: (Int) -> Unit) {
    // The thumbnail loads on IO; a new file reloads it.
    val bitmap by produceState<ImageBitmap?>(null, take.file) { value = withContext(Dispatchers.IO) { loadTakeBitmap(take) } }
    // Keeps the latest callback, since the gesture block keyed on Unit never restarts.
    val move by rememberUpdatedState(onMove)
    var dx by remember { mutableFloatStateOf(0f) }
    // Drawn above its neighbours while dragged.
    Column(
        Modifier.width(96.dp).zIndex(if (dx != 0f) 1f else 0f).graphicsLayer { translationX = dx }
            .pointerInput(Unit) {
                // One place is a tile plus the insert point beside it.
                val place = (96 + 48).dp.toPx()
                // With place = 144 dp and density 2 (288 px), dragging 300 px rounds to 1, one
                // place to the right.
                detectDragGesturesAfterLongPress(
                    onDragEnd = { move((dx / place).roundToInt()); dx = 0f },
                    onDragCancel = { dx = 0f },
                ) { change, drag ->
                    change.consume()
                    dx += drag.x
                }
            }
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(96.dp, 64.dp).clip(RoundedCornerShape(8.dp))
                .background(if (selected) MaterialTheme.colorScheme.primary else Color.LightGray).padding(3.dp)
        ) {
            bitmap?.let { Image(it, null, Modifier.fillMaxSize().rotate(take.rotation.toFloat()), contentScale = ContentScale.Crop) }
        }
        // The trimmed suffix shows when either end is cut.
        Text(
            clock(take.durationMs) + if (take.startMs > 0 || take.endMs < take.fullMs) stringResource(R.string.trimmed_suffix) else "",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Die Frames eines Takes über [width], einer je 48 dp. */
@Composable
private fun ClipFrames(take: EditorTake, width: Dp) {
    // One frame per 48 dp, kept between 1 and 50; a 10 s take at zoom 0.05 is 500 dp, which gives
    // 10 frames.
    val n = (width / 48.dp).toInt().coerceIn(1, 50)
    // Empty slots show first; timestamps are spread evenly from startMs, so 10000 ms over 10
    // frames gives one per 1000 ms.
    val frames by produceState(List<ImageBitmap?>(n) { null }, take.file, take.startMs, take.endMs, n) {
        value = withContext(Dispatchers.IO) { loadClipFrames(take, List(n) { take.startMs + it * take.durationMs / n }) }
    }
    Row(Modifier.width(width).height(48.dp).padding(end = 1.dp).background(Color.DarkGray)) {
        frames.forEach { f ->
            Box(Modifier.weight(1f).fillMaxHeight()) {
                f?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
        }
    }
}

/**
 * Menu entry with a string label, enabled by default.
 */
@Composable
private fun MenuItem(text: Int, enabled: Boolean = true, onClick: () -> Unit) =
    DropdownMenuItem(text = { Text(stringResource(text)) }, onClick = onClick, enabled = enabled)

/** Take-Index und Versatz in ihm an Projektposition [ms]; ein Take-Ende ist der Anfang des nächsten. */
private fun List<EditorTake>.at(ms: Long): Pair<Int, Long> {
    // The last take takes any overflow: with takes of 3000 and 2000 ms, at(3000) gives (1, 0) and
    // at(6000) gives (1, 3000).
    var i = 0
    var rest = ms
    while (i < lastIndex && rest >= this[i].durationMs) rest -= this[i++].durationMs
    return i to rest
}

/** Projektposition, an der Take [i] beginnt. */
private fun List<EditorTake>.startOf(i: Int) = take(i).sumOf { it.durationMs }

/** 83400 ms → "1:23.4". */
private fun clock(ms: Long) = "%d:%02d.%d".format(ms / 60000, ms / 1000 % 60, ms / 100 % 10)
