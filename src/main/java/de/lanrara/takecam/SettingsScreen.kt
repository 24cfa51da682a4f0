/*
 * Builds the settings page as a Compose screen that reads its values from TakeViewModel and a few
 * passed-in flags, and writes every change straight back through the model's change calls. The
 * page keeps no saved state of its own. Back and the ✕ button go to discardSettings, and only the
 * ✓ button calls saveSettings. Folder choices go through system document-tree pickers, and a
 * result reaches the model only when a URI comes back. A Bluetooth microphone may first pass a
 * permission request, which then applies a remembered choice. Small private helpers give the
 * sections and rows a shared layout.
 */
package de.lanrara.takecam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

// Höhe einer Modus-Zeile in dp.
private const val MODE_ROW_H = 52

/** Settings page. Back and ✕ discard the changes; only Save (✓) commits. */
@Composable
fun SettingsScreen(
    model: TakeViewModel,
    mirrorFront: Boolean,
    openLastProject: Boolean,
    deleteAfterExport: Boolean,
    previewOnDelete: Boolean,
) {
    // Back discards the pending changes.
    BackHandler { model.discardSettings() }
    // The context serves the microphone listing, the Bluetooth permission check, the folder
    // usability checks and the About section's version lookup.
    val context = LocalContext.current
    // OpenDocumentTree returns null when the user cancels the picker, so a cancelled pick leaves
    // the stored folder unchanged.
    val videoFolderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> uri?.let { model.changeVideoFolder(it) } }

    // Same pattern as the video picker, for the single-take folder; it opens with no starting
    // location because launch is given null.
    val singleFolderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> uri?.let { model.changeSingleFolder(it) } }

    // Photo folder picker; it is only reachable while photoSeparate is on, because its row is
    // shown only then.
    val photoFolderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> uri?.let { model.changePhotoFolder(it) } }

    // Mic-Auswahl: Liste bei jeder Rückkehr auf die Seite neu lesen;
    // Bluetooth-Auswahl verlangt BLUETOOTH_CONNECT.
    val micDevices = remember { mutableStateOf(AudioInput.list(context)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { micDevices.value = AudioInput.list(context) }
    // Holds the microphone the user tapped while the BLUETOOTH_CONNECT request is open. It is
    // non-null only between the launch and the result, and while it is set the level meter is
    // hidden.
    val pendingMicChoice = remember { mutableStateOf<MicChoice?>(null) }
    // The remembered choice is applied only if the permission is granted. The pending choice is
    // cleared either way, so the meter comes back, and the device list is read again after the
    // dialog.
    val micPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingMicChoice.value?.let { model.changeMic(it) }
        pendingMicChoice.value = null
        micDevices.value = AudioInput.list(context)
    }
    // A null mic in the model counts as AUTO, so the Auto radio button is selected when no
    // microphone has been stored.
    val currentMic = model.mic ?: MicChoice.AUTO

    // The title sits on top, the scrolling sections take the middle and the action row is fixed at
    // the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.settings_title),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        // weight(1f) gives the scrolling column all the height left over, so the ✕/✓ row stays on
        // screen however long the sections get.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Section(stringResource(R.string.section_recording)) {
                SwitchRow(
                    stringResource(R.string.mirror_front),
                    mirrorFront,
                ) { model.setMirrorFront(it) }
            }
            Section(stringResource(R.string.mode_order_title)) {
                // Rows are reordered by dragging their handle; the dragged row
                // follows the finger and swaps with its neighbour on the way.
                val order = model.modeOrder
                val density = LocalDensity.current
                // Drag amounts arrive in pixels, so the row height is converted once here for the
                // swap threshold and the offset correction.
                val modeRowPx = with(density) { MODE_ROW_H.dp.toPx() }
                // Storing the mode id instead of an index keeps the highlight on the same row
                // after it has swapped places.
                val dragMode = remember { mutableStateOf<Int?>(null) } // value of the dragged row
                // Pixel offset of the dragged row from its current slot in the layout, not from
                // where the drag began.
                val dragOffset = remember { mutableFloatStateOf(0f) }
                // key(mode) ties each row's composition, including its running drag gesture, to
                // its mode. When the order changes, the row moves with its gesture instead of its
                // slot being reused for another mode.
                order.forEach { mode -> key(mode) {
                    // Ids 0 to 2 map to photo, video and selfie; any other id is shown as dual.
                    val (icon, labelRes) = when (mode) {
                        0 -> R.drawable.ic_photo to R.string.mode_photo
                        1 -> R.drawable.ic_videocam to R.string.mode_video
                        2 -> R.drawable.ic_selfie to R.string.mode_selfie
                        else -> R.drawable.ic_dual to R.string.mode_dual
                    }
                    // Only one row can be dragged at a time, because dragMode holds a single id.
                    val dragged = dragMode.value == mode
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MODE_ROW_H.dp)
                            // over the other rows while being dragged
                            .zIndex(if (dragged) 1f else 0f)
                            .graphicsLayer {
                                // follows the finger without relayout
                                translationY = if (dragged) dragOffset.floatValue else 0f
                                // The shadow and the zIndex raise the dragged row above its
                                // neighbours while it overlaps them.
                                shadowElevation = if (dragged) 16f else 0f
                            }
                            .background(
                                if (dragged) MaterialTheme.colorScheme.surfaceVariant
                                else Color.Transparent
                            )
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painterResource(icon),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                        Text(
                            stringResource(labelRes),
                            modifier = Modifier.weight(1f).padding(start = 16.dp),
                        )
                        // The 48dp box with 12dp padding leaves a 24dp icon inside a larger touch
                        // area. Only this handle starts a drag, so taps on the rest of the row do
                        // nothing.
                        Icon(
                            painterResource(R.drawable.ic_drag_handle),
                            contentDescription = stringResource(R.string.mode_drag),
                            modifier = Modifier
                                .size(48.dp)
                                .padding(12.dp)
                                .pointerInput(mode) {
                                    // Start, end and cancel all reset the offset, so on release
                                    // the row snaps into whatever slot it now holds.
                                    detectVerticalDragGestures(
                                        onDragStart = {
                                            dragMode.value = mode
                                            dragOffset.floatValue = 0f
                                        },
                                        onDragEnd = {
                                            dragMode.value = null
                                            dragOffset.floatValue = 0f
                                        },
                                        onDragCancel = {
                                            dragMode.value = null
                                            dragOffset.floatValue = 0f
                                        },
                                    ) { change, amount ->
                                        change.consume()
                                        // Example: a 52dp row at density 2 is 104px, so the
                                        // threshold is 52px. A drag of 60px down swaps the row
                                        // with the next one and sets the offset to 60 - 104 = -44.
                                        // Since -44 does not pass -52, the row does not swap back
                                        // at once.
                                        dragOffset.floatValue += amount
                                        // The order is read fresh here because pointerInput is
                                        // keyed only on mode. The gesture block is not restarted
                                        // after a swap, so the order captured at composition would
                                        // be out of date.
                                        val cur = model.modeOrder
                                        // indexOf gives -1 if the mode has left the list; the i >=
                                        // 0 check then skips the swap.
                                        val i = cur.indexOf(mode)
                                        val dir = when {
                                            dragOffset.floatValue > modeRowPx / 2f -> 1
                                            dragOffset.floatValue < -modeRowPx / 2f -> -1
                                            else -> 0
                                        }
                                        // At the top or bottom end no neighbour exists, so nothing
                                        // swaps and the offset keeps growing; the row follows the
                                        // finger past the edge until release.
                                        if (i >= 0 && dir != 0 && i + dir in cur.indices) {
                                            val j = i + dir
                                            // The swap goes into a new list handed to the model,
                                            // so the order shown and the order saved come from the
                                            // same model value.
                                            model.changeModeOrder(
                                                cur.toMutableList().also { it[i] = cur[j]; it[j] = cur[i] }
                                            )
                                            // the row moved one slot in the layout
                                            dragOffset.floatValue -= dir * modeRowPx
                                        }
                                    }
                                },
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                } }
                Note(stringResource(R.string.mode_order_hint))
            }
            Section(stringResource(R.string.mic_title)) {
                // Auto is compared through isAuto; each device row below compares its own choice
                // for equality.
                MicRow(stringResource(R.string.mic_auto), currentMic.isAuto) {
                    model.changeMic(MicChoice.AUTO)
                }
                micDevices.value.forEach { device ->
                    MicRow(device.name, currentMic == device.choice) {
                        // A permission request is needed only for a Bluetooth device on API 31 (S)
                        // or newer that lacks the grant. Older versions have no runtime
                        // BLUETOOTH_CONNECT permission, so their choice applies at once.
                        val needsBtPermission = device.bluetooth &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(
                                context, Manifest.permission.BLUETOOTH_CONNECT
                            ) != PackageManager.PERMISSION_GRANTED
                        if (needsBtPermission) {
                            // Ask for permission; apply the choice on return.
                            pendingMicChoice.value = device.choice
                            // The choice is stored before launching, because the result callback
                            // reads it from pendingMicChoice.
                            micPermLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                        } else {
                            model.changeMic(device.choice)
                        }
                    }
                }
                if (micDevices.value.isEmpty()) {
                    Note(stringResource(R.string.mic_none_connected))
                }
                // A manual re-read, for devices connected while the page stays in front, since the
                // automatic re-read happens only on resume.
                TextButton(
                    onClick = { micDevices.value = AudioInput.list(context) },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) { Text(stringResource(R.string.mic_refresh)) }
                HorizontalDivider()
                // No level meter while a Bluetooth permission request is pending.
                if (pendingMicChoice.value == null) {
                    // The meter gets the current choice and the latest device list; it is left out
                    // of the composition while a permission request is pending.
                    MicLevelMeter(currentMic, micDevices.value)
                }
                HorizontalDivider()
                Note(stringResource(R.string.mic_hint))
            }
            Section(stringResource(R.string.storage_title)) {
                // A null folder means the default location. A non-null folder shows its label, a
                // reset button and, if FolderStorage.isUsable reports false, an error line; that
                // check runs on every recomposition.
                val videoFolder = model.videoFolder
                FolderRow(
                    text = if (videoFolder == null) stringResource(R.string.storage_default_videos)
                        else stringResource(R.string.storage_videos, FolderStorage.label(videoFolder)),
                    custom = videoFolder != null,
                    broken = videoFolder != null && !FolderStorage.isUsable(context, videoFolder),
                    onChoose = { videoFolderLauncher.launch(null) },
                    onReset = { model.changeVideoFolder(null) },
                )
                HorizontalDivider()
                SwitchRow(stringResource(R.string.photo_separate), model.photoSeparate) {
                    model.changePhotoSeparate(it)
                }
                // With separate photos off, no photo folder row is shown at all, whatever photo
                // folder the model holds.
                if (model.photoSeparate) {
                    val photoFolder = model.photoFolder
                    HorizontalDivider()
                    FolderRow(
                        text = if (photoFolder == null) stringResource(R.string.storage_default_photos)
                            else stringResource(R.string.storage_photos, FolderStorage.label(photoFolder)),
                        custom = photoFolder != null,
                        broken = photoFolder != null && !FolderStorage.isUsable(context, photoFolder),
                        onChoose = { photoFolderLauncher.launch(null) },
                        onReset = { model.changePhotoFolder(null) },
                    )
                    // Separate photos, but no own photo folder chosen.
                    if (photoFolder == null && videoFolder != null) {
                        // Shown only when photos are separate, no photo folder is set and the
                        // video folder is custom. With both folders unset, no note appears.
                        Note(stringResource(R.string.photo_separate_none))
                    }
                } else if (videoFolder != null) {
                    // With photos not separate and a custom video folder, this note explains the
                    // shared location.
                    Note(stringResource(R.string.storage_same))
                }
                HorizontalDivider()
                SwitchRow(stringResource(R.string.single_separate), model.singleSeparate) {
                    model.changeSingleSeparate(it)
                }
                if (model.singleSeparate) {
                    val singleFolder = model.singleFolder
                    HorizontalDivider()
                    FolderRow(
                        text = if (singleFolder == null) stringResource(R.string.storage_default_single)
                            else stringResource(R.string.storage_single, FolderStorage.label(singleFolder)),
                        custom = singleFolder != null,
                        broken = singleFolder != null && !FolderStorage.isUsable(context, singleFolder),
                        onChoose = { singleFolderLauncher.launch(null) },
                        onReset = { model.changeSingleFolder(null) },
                    )
                    // Unlike the photo case, this note appears whenever no single-take folder is
                    // set, whether or not the video folder is custom.
                    if (singleFolder == null) {
                        Note(stringResource(R.string.single_separate_none))
                    }
                }
            }
            Section(stringResource(R.string.section_projects)) {
                SwitchRow(stringResource(R.string.start_in_photo), model.startInPhoto) {
                    model.changeStartInPhoto(it)
                }
                HorizontalDivider()
                // deleteAfterExport and previewOnDelete come in as parameters, while startInPhoto
                // and blurFill are read from the model directly.
                SwitchRow(
                    stringResource(R.string.delete_after_export),
                    deleteAfterExport,
                ) {
                    model.changeDeleteAfterExport(it)
                }
                HorizontalDivider()
                SwitchRow(stringResource(R.string.preview_on_delete), previewOnDelete) {
                    model.changePreviewOnDelete(it)
                }
                HorizontalDivider()
                SwitchRow(stringResource(R.string.blur_fill), model.blurFill) {
                    model.changeBlurFill(it)
                }
                Note(stringResource(R.string.blur_fill_note))
            }
            AboutSection()
        }
        // Action row: ✕ discards, ✓ saves.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // ✕ does the same as Back: it discards the pending changes.
            EditActionButton(R.drawable.ic_close, R.string.cancel, true, false) { model.discardSettings() }
            // The only path that commits the edited settings.
            EditActionButton(R.drawable.ic_check, R.string.save, true, false) { model.saveSettings() }
        }
    }
}

/**
 * Draws a coloured title above a card. The content runs in a ColumnScope, so callers stack their
 * rows and dividers directly inside the card.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 12.dp, bottom = 6.dp),
        )
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.padding(vertical = 4.dp)) { content() }
        }
    }
}

/**
 * enabled = false dims the label to half alpha and disables the switch, and indent moves the row
 * start from 16dp to 32dp. Every call on this page uses the defaults and passes onChange as a
 * trailing lambda.
 */
@Composable
private fun SwitchRow(
    text: String,
    checked: Boolean,
    enabled: Boolean = true,
    indent: Boolean = false,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(
            start = if (indent) 32.dp else 16.dp, top = 4.dp, end = 16.dp, bottom = 4.dp,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            color = if (enabled) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        )
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/**
 * Small muted text used for hints and explanations under the controls.
 */
@Composable
private fun Note(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * The caller decides both flags: custom adds the reset button and broken adds the red unavailable
 * line. Choose is always offered, so a broken folder can be replaced.
 */
@Composable
private fun FolderRow(
    text: String,
    custom: Boolean,
    broken: Boolean,
    onChoose: () -> Unit,
    onReset: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text)
        if (broken) {
            // The chosen folder is no longer usable.
            Text(
                stringResource(R.string.storage_unavailable),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = onChoose) { Text(stringResource(R.string.storage_choose)) }
            if (custom) {
                TextButton(onClick = onReset) { Text(stringResource(R.string.storage_reset)) }
            }
        }
    }
}

/**
 * The whole row and the radio button both call onSelect, so a tap anywhere on the row selects that
 * microphone.
 */
@Composable
private fun MicRow(text: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(text, modifier = Modifier.weight(1f))
    }
}

/** About: app name, version, developer, website and privacy note. The website link is opened in the browser via ACTION_VIEW. */
@Composable
private fun AboutSection() {
    val context = LocalContext.current
    // The version is looked up once per composition lifetime. Any exception or a null versionName
    // gives an empty string, so the version line still renders.
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }
    Section(stringResource(R.string.about_title)) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                stringResource(R.string.about_version, versionName),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                stringResource(R.string.about_description),
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        HorizontalDivider()
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(
                stringResource(R.string.about_developer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(stringResource(R.string.about_developer_name))
        }
        HorizontalDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // If no app handles ACTION_VIEW, startActivity throws; the catch keeps the tap
                    // from crashing the page.
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"))
                        )
                    } catch (_: Exception) {} // no app to open the link — the address stays visible
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                stringResource(R.string.about_website),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                "vendor.example",
                color = MaterialTheme.colorScheme.primary,
            )
        }
        HorizontalDivider()
        // The privacy note closes the About card, below the last divider.
        Note(stringResource(R.string.about_privacy))
    }
}
