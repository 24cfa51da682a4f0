/*
 * Camera page, shown only once camera and microphone access are both granted; until then it shows
 * a request page and returns early. Remembered state for the mode flags, the selfie window, the
 * dual layout, the recording and the flash or torch drives the page. A chain of DisposableEffects
 * ties the window flags, rotation and audio listeners, and the mic routing to the composition. One
 * keyed effect rebinds the camera use cases whenever the mode, the facing, the VideoCapture or the
 * fallback dual layout changes. When a recording finalizes, the take goes into the current project
 * at the insert point, or is exported as a single video if no project is open.
 */
package de.lanrara.takecam

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.InitializationException
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Modi wie DEFAULT_MODE_ORDER: 0 Foto, 1 Video, 2 Selfie, 3 Dual – Symbol und Name. */
private val MODE_ICONS = listOf(R.drawable.ic_photo, R.drawable.ic_videocam, R.drawable.ic_selfie, R.drawable.ic_dual)
/**
 * Indexed by the same mode number as MODE_ICONS; the mode row looks up both lists with each entry
 * of vm.modeOrder.
 */
private val MODE_LABELS = listOf(R.string.mode_photo, R.string.mode_video, R.string.mode_selfie, R.string.mode_dual)
/** Blitz-Stufen in Tipp-Reihenfolge: aus, automatisch, an. */
private val FLASH_MODES = listOf(ImageCapture.FLASH_MODE_OFF, ImageCapture.FLASH_MODE_AUTO, ImageCapture.FLASH_MODE_ON)

/**
 * Kameraseite: Vorschau und Moduswahl (Foto, Video, Selfie, Dual), Aufnahme in das aktuelle
 * Projekt (ohne Projekt als Einzelvideo), Fotos, Zoom, Fokus/Belichtung, Selfie-Licht, QR-Links,
 * Löschen des letzten Takes, Einfügen für den Editor und die Wege zu Projekten, Einstellungen
 * und Galerie. Ohne Kamera- und Mikrofonrecht zeigt sie nur die Bitte darum.
 */
@Composable
fun CameraScreen(vm: TakeViewModel) {
    val context = LocalContext.current
    val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    // Both permissions are required, so if only one is granted the page stays on the request view.
    fun allGranted() = perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    // Seeded at once, so a page that already has both permissions never shows the request view,
    // not even for one frame.
    var granted by remember { mutableStateOf(allGranted()) }
    // The result map is ignored; the state is read again from the system, so a partial grant still
    // counts as not granted.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted = allGranted() }
    // Read again on resume, so a grant made in the app settings counts on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { granted = allGranted() }
    // Runs once when the page enters composition, and asks only if something is still missing.
    LaunchedEffect(Unit) { if (!granted) permLauncher.launch(perms) }
    if (!granted) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.permission_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.permission_text), textAlign = TextAlign.Center)
            Button({ permLauncher.launch(perms) }, content = CameraScreenSingletons.permissionRequestText)
            // Once refused for good, only the app's system settings can grant it.
            OutlinedButton({
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
            }, content = CameraScreenSingletons.permissionOpenSettingsText)
        }
        // Nothing below runs until both permissions are granted, including the camera binding and
        // the effects; once granted flips to true, the next recomposition reaches them.
        return
    }

    val owner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    // The context must be an Activity; its window is used for the status bar, keep-screen-on and
    // selfie brightness.
    val window = (context as Activity).window
    // The mode is derived from these flags with a fixed precedence: dual, then selfie, then photo,
    // and otherwise video.
    val photoMode = remember { mutableStateOf(false) }
    val selfieMode = remember { mutableStateOf(false) }
    val dualMode = remember { mutableStateOf(false) }
    val useFront = remember { mutableStateOf(false) }
    val frontBeforeSelfie = remember { mutableStateOf(false) }
    // Every mode switch, whether from a tab tap, the start-in-photo setting or the dual fallback,
    // goes through selectMode with all the mode states; 0 is photo and 1 is video.
    fun select(mode: Int) = selectMode(vm, dualMode, selfieMode, useFront, frontBeforeSelfie, photoMode, mode)
    // The setting is read from the store after the page may already show, so it is applied when it arrives.
    LaunchedEffect(vm.startInPhoto) { if (vm.startInPhoto) select(0) }
    // The selfie window's size is a fraction of the page, and X and Y are fractions of the free
    // space left beside it (see rangeX and rangeY below).
    val selfieSize = remember { mutableStateOf(0.6f) }
    val selfieX = remember { mutableStateOf(0.5f) }
    val selfieY = remember { mutableStateOf(0.2f) }
    // Colour temperature and brightness of the selfie light, both fed to selfieLight for the
    // background.
    var selfieTemp by remember { mutableFloatStateOf(0.5f) }
    var selfieBrightness by remember { mutableFloatStateOf(1f) }
    var dualLayout by remember { mutableStateOf(DualLayout()) }
    // Set once the GL compositor can't bind; dual then falls back to CameraX's own composition.
    var glFailed by remember { mutableStateOf(false) }
    // Holds the GL compositor only while dual mode is bound through GL; every rebinding releases
    // it and clears it first.
    val dualGl = remember { mutableStateOf<DualCompositor?>(null) }
    val providerState = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    var zoom by remember { mutableStateOf<ZoomState?>(null) }
    var recState by remember { mutableStateOf(RecState.Idle) }
    var recording by remember { mutableStateOf<Recording?>(null) }
    // Index into FLASH_MODES and into the flash icon and label lists; it starts at 0, which is
    // off.
    var flash by remember { mutableIntStateOf(0) }
    var torch by remember { mutableStateOf(false) }
    var qrLink by remember { mutableStateOf<String?>(null) }
    var showGallery by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val micTick = remember { mutableIntStateOf(0) }
    // Horizontal offset of the mode row while it is being swiped; ModeTabsDragHandler writes it.
    val modeDrag = remember { mutableFloatStateOf(0f) }

    // The preview view and the use cases are built once, so every rebinding reuses the same
    // instances.
    val previewView = remember { PreviewView(context) }
    val preview = remember { Preview.Builder().build() }
    val imageCapture = remember { ImageCapture.Builder().build() }
    // A single thread runs the QR analyzer off the main thread; the executor is handed to
    // QrDisposable together with the analyzer.
    val qrExecutor = remember { Executors.newSingleThreadExecutor() }
    // Each decoded link replaces qrLink, which shows the open button and restarts its 5 s timeout.
    val qrAnalyzer = remember { QrAnalyzer { qrLink = it } }
    // Analysis is bound only in the single-camera branch, so QR links are detected in every mode
    // except dual.
    val analysis = remember { ImageAnalysis.Builder().build().apply { setAnalyzer(qrExecutor, qrAnalyzer) } }
    // The chosen mic, looked up again whenever a device comes or goes; null = the built-in one.
    val micDevice = remember(vm.mic, micTick.intValue) { vm.mic?.let { AudioInput.find(context, it) } }
    // The audio source follows the found device; when the device changes, a new VideoCapture is
    // built, and because the binding effect is keyed on it, the camera rebinds.
    val audioSource = AudioInput.audioSource(micDevice)
    val videoCapture = remember(audioSource, vm.mirrorFront) {
        VideoCapture.Builder(Recorder.Builder().setAudioSource(audioSource).build())
            .setMirrorMode(if (vm.mirrorFront) MirrorMode.MIRROR_MODE_ON_FRONT_ONLY else MirrorMode.MIRROR_MODE_OFF)
            .build()
    }
    // Photos go to the video folder unless a separate photo folder is enabled.
    val photoFolder = if (vm.photoSeparate) vm.photoFolder else vm.videoFolder

    DisposableEffect(Unit) {
        // The listener keeps the shared deviceRotation state current; upright icons, photos and
        // the recording rotation all read it.
        val listener = DeviceRotationListener(context, deviceRotation)
        listener.enable()
        ListenerDisposable(listener)
    }
    DisposableEffect(Unit) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // The status bar stays hidden while this page is in composition.
        controller.hide(WindowInsetsCompat.Type.statusBars())
        StatusBarDisposable(controller)
    }
    DisposableEffect(Unit) { QrDisposable(qrAnalyzer, qrExecutor) }
    DisposableEffect(Unit) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val callback = MicDeviceCallback(micTick)
        // A null handler delivers the device callbacks on the main looper.
        audioManager.registerAudioDeviceCallback(callback, null)
        AudioCallbackDisposable(audioManager, callback)
    }
    // The chosen mic is routed while the page is started, so a Bluetooth link is up before recording.
    DisposableEffect(owner, micDevice) {
        // Keyed on micDevice, so a newly found device registers a new observer; adding it to a
        // lifecycle that is already started replays ON_START, so the route is set up straight
        // away.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) AudioInput.route(context, micDevice)
            if (event == Lifecycle.Event.ON_STOP) AudioInput.release(context)
        }
        owner.lifecycle.addObserver(observer)
        LifecycleAudioDisposable(owner, observer, context)
    }
    DisposableEffect(recState == RecState.Recording) {
        // Keyed on the boolean only, so the effect reruns just when recording starts or ends, and
        // the flag is added only while recording.
        if (recState == RecState.Recording) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnEffect(window)
    }
    // Selfie light: the screen at full brightness, dimmed by the light's own colour.
    DisposableEffect(selfieMode.value) {
        // Full screen brightness while in selfie mode.
        if (selfieMode.value) window.attributes = window.attributes.apply { screenBrightness = 1f }
        WindowBrightnessDisposable(window)
    }
    // Declared before the binding, so it is disposed after the cameras are unbound.
    DisposableEffect(Unit) { DualCompositorDisposable(dualGl) }
    // Looked up once; if it fails, the provider stays null, and the binding effect then binds
    // nothing and leaves the camera null.
    LaunchedEffect(Unit) {
        providerState.value = try {
            ProcessCameraProvider.awaitInstance(context)
        } catch (e: InitializationException) {
            Log.e("TakeCam", "CameraX nicht verfügbar", e)
            vm.showMessage(R.string.camera_error)
            null
        }
    }
    // The layout key is null unless GL has failed, so dragging the dual frames rebinds the camera
    // only in the CameraX fallback; the GL path takes layout changes live through dualGl.
    DisposableEffect(
        providerState.value, photoMode.value, selfieMode.value, dualMode.value, useFront.value,
        videoCapture, dualLayout.takeIf { glFailed },
    ) {
        val provider = providerState.value
        // The previous compositor is released and cleared before any new binding, so the overlay
        // never sees a stale one.
        dualGl.value?.release()
        dualGl.value = null
        preview.surfaceProvider = previewView.surfaceProvider
        cameraState.value = try {
            when {
                provider == null -> null
                // On an unsupported device, the page asks for video mode; that changes the mode
                // keys, so the effect runs again and takes the single-camera path.
                dualMode.value && !isDualSupported(provider) -> {
                    vm.showMessage(R.string.dual_failed)
                    select(1)
                    null
                }
                dualMode.value && !glFailed -> try {
                    // The compositor is stored before binding, so the frame overlay switches to
                    // cropped shapes as soon as it is set. The display rotation falls back to 0
                    // while the view is not attached yet.
                    val gl = DualCompositor().also { it.layout = dualLayout; dualGl.value = it }
                    bindDualGl(provider, owner, preview, videoCapture, gl, useFront.value, previewView.display?.rotation ?: 0).cameras[0]
                } catch (e: Exception) {
                    Log.e("TakeCam", "Dual-GL fehlgeschlagen", e)
                    // Setting glFailed changes the layout key from null to the layout, so the
                    // effect reruns and takes the bindDual branch below.
                    glFailed = true
                    null
                }
                // The first bound camera stands for the pair; zoom, torch and flash checks use it.
                dualMode.value -> bindDual(provider, owner, preview, videoCapture, dualLayout, useFront.value).cameras[0]
                else -> provider.bindToLifecycle(
                    owner,
                    if (useFront.value) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
                    preview, if (photoMode.value) imageCapture else videoCapture, analysis,
                )
            }
        } catch (e: Exception) {
            // Any other binding error leaves no camera; the buttons that need one are then
            // disabled or hidden.
            Log.e("TakeCam", "Kamera fehlgeschlagen", e)
            vm.showMessage(R.string.camera_error)
            null
        }
        ProviderDisposable(providerState)
    }
    val camera = cameraState.value
    // Rebinding gives a new Camera, so the zoom observer moves to the new one; it is tied to the
    // page's lifecycle.
    DisposableEffect(camera) {
        val observer = Observer<ZoomState> { zoom = it }
        camera?.cameraInfo?.zoomState?.observe(owner, observer)
        ZoomObserverDisposable(camera, observer)
    }
    // The camera is a key, so the torch state is applied again after every rebinding.
    LaunchedEffect(camera, torch) { camera?.cameraControl?.enableTorch(torch) }
    // A new link changes the key and restarts the 5 s timer; tapping the button clears the link
    // earlier.
    LaunchedEffect(qrLink) { if (qrLink != null) { delay(5000); qrLink = null } }
    val z = zoom
    // The front camera is held to 2x, as the pinch handler does.
    val zoomMax = z?.let { if (useFront.value) it.maxZoomRatio.coerceAtMost(2f) else it.maxZoomRatio } ?: 1f
    // Zoom ratios where the device switches lenses, shown as marks on the scale and handed to the
    // pinch handler; the list is empty until a camera and its zoom state exist.
    val lensMarks = remember(camera, z?.minZoomRatio, zoomMax) {
        if (camera != null && z != null) lensSwitchRatios(context, camera, z.minZoomRatio, zoomMax) else emptyList()
    }

    fun startRecording() {
        val store = vm.project
        // Without a project the take is a single video, saved from the cache once it is done.
        val file = store?.nextTakeFile() ?: File(context.cacheDir, "single.mp4")
        // The rotation is captured once at start, so turning the phone during a take changes
        // neither the file's rotation nor the project rotation stored below.
        val rotation = deviceRotation.intValue
        videoCapture.targetRotation = rotation
        // Starting lasts until the recorder sends its Start event; record events arrive on the
        // main executor, so these state writes happen on the main thread.
        recState = RecState.Starting
        recording = videoCapture.output.prepareRecording(context, FileOutputOptions.Builder(file).build())
            .withAudioEnabled()
            .start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Start) recState = RecState.Recording
                // Only the Finalize event ends the take; progress events are ignored.
                if (event !is VideoRecordEvent.Finalize) return@start
                recording = null
                // A recording cut off by the camera going away still holds a playable file.
                val ok = file.length() > 0 &&
                    (!event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)
                when {
                    !ok -> {
                        file.delete()
                        vm.showMessage(R.string.take_failed)
                        recState = RecState.Idle
                    }
                    store != null -> {
                        val at = vm.insertAt
                        // Duration in nanoseconds becomes ms, so 2_500_000_000 ns gives 2500 ms;
                        // without an insert point, the take is appended at index takes.size.
                        store.addTake(file, event.recordingStats.recordedDurationNanos / 1_000_000, at ?: store.takes.size)
                        // The first take sets how the project stands.
                        if (store.rotation == null) store.setRotation(rotation)
                        // Moves the insert point past the new take, so in insert mode at 2 the
                        // first take lands at 2 and the next one at 3.
                        if (at != null) vm.insertAt = at + 1
                        vm.refresh()
                        recState = RecState.Idle
                    }
                    else -> vm.viewModelScope.launch {
                        try {
                            withContext(Dispatchers.IO) { vm.saveSingleVideoExport(file) }
                        } catch (e: Exception) {
                            Log.e("TakeCam", "Einzelvideo fehlgeschlagen", e)
                            vm.showMessage(R.string.take_failed)
                        }
                        recState = RecState.Idle
                    }
                }
            }
    }

    // Most buttons are enabled only while idle, so nothing can navigate away or switch modes
    // during a recording or while it stops.
    val idle = recState == RecState.Idle
    // The pointer handler is keyed on the lens marks, so it restarts with the current ratios after
    // every rebinding.
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .background(if (selfieMode.value) selfieLight(selfieTemp, selfieBrightness) else Color.Black)
            .pointerInput(lensMarks, PreviewZoomHandler(lensMarks, selfieMode, selfieSize, cameraState, useFront)),
    ) {
        // In selfie mode the preview is a movable window in the light; otherwise it fills the page.
        val scale = if (selfieMode.value) selfieSize.value else 1f
        // Free space beside the window; with scale 0.6 and a 400 dp wide page, rangeX is 160 dp,
        // and selfieX 0.5 puts the window at 80 dp, centred.
        val rangeX = maxWidth * (1f - scale)
        val rangeY = maxHeight * (1f - scale)
        // Half the page height in pixels, handed to RecordButton as the span of its zoom gesture.
        val zoomSpanPx = constraints.maxHeight / 2f
        Box(
            Modifier.offset(rangeX * selfieX.value, rangeY * selfieY.value).size(maxWidth * scale, maxHeight * scale)
                .then(
                    if (selfieMode.value) Modifier.pointerInput(rangeX, rangeY, SelfiePanDragHandler(density, rangeX, rangeY, selfieX, selfieY))
                    else Modifier
                ),
        ) {
            AndroidView({ previewView }, Modifier.fillMaxSize())
            // Tap-to-focus and exposure are switched off in selfie mode, where dragging moves the
            // window instead.
            FocusExposureOverlay(camera, previewView, !selfieMode.value)
            if (dualMode.value) {
                DualFrameOverlay(
                    dualLayout,
                    LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
                    cropShapes = dualGl.value != null,
                ) {
                    // Kept in state for the fallback binding key, and pushed straight into a live
                    // GL compositor if there is one.
                    dualLayout = it
                    dualGl.value?.layout = it
                }
            }
        }
        if (selfieMode.value) {
            SelfieSliders(selfieTemp, { selfieTemp = it }, selfieBrightness, { selfieBrightness = it }, this)
        } else if (z != null) {
            ZoomScale(z.zoomRatio, z.minZoomRatio, zoomMax, lensMarks, Modifier.align(Alignment.CenterEnd).padding(end = 8.dp))
        }

        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().safeDrawingPadding().padding(8.dp),
            Arrangement.spacedBy(8.dp),
            Alignment.CenterVertically,
        ) {
            OverlayIconButton(R.drawable.ic_list, R.string.projects, idle, { vm.openProjects() }, Modifier.upright())
            Text(
                vm.project?.name ?: stringResource(R.string.no_project), Modifier.weight(1f),
                color = Color.White, maxLines = 1,
            )
            // The mic icon shows only for a chosen device; an amber warning replaces it when that
            // device is not found now.
            if (vm.mic?.isAuto == false) {
                Icon(
                    painterResource(if (micDevice != null) R.drawable.ic_mic else R.drawable.ic_warning),
                    stringResource(if (micDevice != null) R.string.mic_status_ok else R.string.mic_status_lost),
                    Modifier.upright(),
                    tint = if (micDevice != null) Color.White else Color(0xFFFFC107),
                )
            }
            // Flash or torch controls appear only if the bound camera has a flash unit.
            if (camera?.cameraInfo?.hasFlashUnit() == true) {
                if (photoMode.value) {
                    OverlayIconButton(
                        listOf(R.drawable.ic_flash_off, R.drawable.ic_flash_auto, R.drawable.ic_flash_on)[flash],
                        listOf(R.string.flash_off, R.string.flash_auto, R.string.flash_on)[flash], idle, {
                            // Cycles 0 → 1 → 2 → 0, that is off, auto, on, and applies the
                            // matching ImageCapture mode.
                            flash = (flash + 1) % 3
                            imageCapture.flashMode = FLASH_MODES[flash]
                        }, Modifier.upright(),
                    )
                } else {
                    // The torch button stays enabled while recording, so the light can be switched
                    // during a take.
                    OverlayIconButton(
                        if (torch) R.drawable.ic_flash_on else R.drawable.ic_flash_off,
                        if (torch) R.string.torch_on else R.string.torch_off, true, { torch = !torch }, Modifier.upright(),
                    )
                }
            }
            OverlayIconButton(R.drawable.ic_settings, R.string.settings, idle, { vm.openSettings() }, Modifier.upright())
        }

        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().safeDrawingPadding().padding(bottom = 16.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.CenterHorizontally,
        ) {
            // Shown between the stop tap and the Finalize event.
            if (recState == RecState.Stopping) CameraScreenSingletons.linearProgress()
            qrLink?.let { link ->
                Button({
                    qrLink = null
                    // The scanned text is opened as a URI with ACTION_VIEW.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }) {
                    Icon(painterResource(R.drawable.ic_qr), null, Modifier.padding(end = 8.dp))
                    Text(stringResource(R.string.qr_open))
                }
            }
            // Insert mode banner; position 0 gets its own start text, and any other position is
            // shown as a number.
            vm.insertAt?.let { at ->
                Row(
                    Modifier.background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (at == 0) stringResource(R.string.insert_banner_start) else stringResource(R.string.insert_banner, at),
                        color = Color.White,
                    )
                    TextButton({
                        // Leaving insert mode first, so the camera appends again on its next
                        // visit, then back to the editor of the current project.
                        vm.insertAt = null
                        vm.currentProjectId?.let { vm.openEditor(it) }
                    }, enabled = idle, content = CameraScreenSingletons.insertDoneText)
                }
            }
            // The mode row is hidden unless idle, so the mode can't change during a recording.
            if (idle) {
                val modes = vm.modeOrder.map { Triple(it, MODE_ICONS[it], MODE_LABELS[it]) }
                val mode = when {
                    dualMode.value -> 3
                    selfieMode.value -> 2
                    photoMode.value -> 0
                    else -> 1
                }
                // Position of the current mode in the user's order; it is -1 if that mode is not
                // in vm.modeOrder.
                val current = modes.indexOfFirst { it.first == mode }
                Row(
                    Modifier.graphicsLayer { translationX = modeDrag.floatValue }.pointerInput(
                        current, modes,
                        ModeTabsDragHandler(modeDrag, current, modes, vm, dualMode, selfieMode, useFront, frontBeforeSelfie, photoMode),
                    ),
                    Arrangement.spacedBy(4.dp),
                ) {
                    modes.forEach { (m, icon, label) ->
                        val color = if (m == mode) Color(0xFFFFC107) else Color.White
                        Row(Modifier.clickable { select(m) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(painterResource(icon), null, Modifier.size(18.dp).upright(), tint = color)
                            Text(stringResource(label), Modifier.padding(start = 4.dp), color = color)
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                if (photoMode.value) {
                    OverlayIconButton(R.drawable.ic_gallery, R.string.photo_gallery, true, { showGallery = true }, Modifier.upright())
                    PhotoButton(camera != null, {
                        // Mirroring applies only to the front camera with the mirror setting on.
                        takePhoto(context, imageCapture, deviceRotation.intValue, useFront.value && vm.mirrorFront, photoFolder, vm)
                    })
                } else {
                    // Deleting the last take needs idle and at least one take.
                    OverlayIconButton(
                        R.drawable.ic_delete, R.string.delete_last_title, idle && vm.takes.isNotEmpty(),
                        { confirmDelete = true }, Modifier.upright(),
                    )
                    RecordButton(
                        recState, zoomSpanPx, ::startRecording,
                        onStop = {
                            recState = RecState.Stopping
                            recording?.stop()
                        },
                        currentZoom = { z?.let { ratioToLinear(it.zoomRatio, it.minZoomRatio, zoomMax) } ?: 0f },
                        onZoom = { t -> z?.let { camera?.cameraControl?.setZoomRatio(linearToRatio(t, it.minZoomRatio, zoomMax)) } },
                    )
                }
                // Switching cameras is off in selfie mode and while not idle.
                OverlayIconButton(
                    R.drawable.ic_switch_camera, R.string.switch_camera, idle && !selfieMode.value,
                    { useFront.value = !useFront.value }, Modifier.upright(),
                )
            }
        }
        if (showGallery) PhotoGallery(photoFolder) { showGallery = false }
    }

    val store = vm.project
    // The dialog opens only while the project has a last take to delete.
    val last = store?.lastTakeFile()
    if (confirmDelete && store != null && last != null) {
        // The thumbnail loads on the IO dispatcher only when the setting asks for it, and again if
        // the last take changes.
        val thumb by produceState<ImageBitmap?>(null, last, vm.previewOnDelete) {
            if (vm.previewOnDelete) value = withContext(Dispatchers.IO) { loadThumbnailBitmap(last, store.takeThumbFile(last)) }
        }
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = CameraScreenSingletons.deleteLastTitleText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.delete_last_text))
                    thumb?.let { Image(it, null, Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
                }
            },
            confirmButton = {
                TextButton({
                    confirmDelete = false
                    // Removes the take, then refreshes the view model so the take list and the
                    // delete button follow.
                    store.removeLastTake()
                    vm.refresh()
                }, content = CameraScreenSingletons.deleteText)
            },
            dismissButton = { TextButton({ confirmDelete = false }, content = CameraScreenSingletons.cancelText) },
        )
    }
}
