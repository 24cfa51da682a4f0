/*
 * Lists the TakeCam photos and shows them as a full-screen swipeable gallery where the current
 * photo can be deleted. loadGalleryPhotos picks one of two sources: MediaStore images under
 * Pictures/TakeCam when no folder is set, or JPEGs in a user-chosen document tree. PhotoGallery
 * loads this list on the IO dispatcher and decodes each page lazily through decodePhoto. After a
 * delete, it reloads the list and checks whether the photo is still there to detect failure.
 */
package de.lanrara.takecam

import android.content.ContentUris
import android.content.Context
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sammelt die Fotos (neueste zuerst) – aus dem gewählten Ordner oder TakeCam-Unterordner */
fun loadGalleryPhotos(context: Context, folder: String?): List<GalleryPhoto> {
    // Any exception from parsing the folder string or querying returns an empty list, so the
    // gallery shows its empty state instead of crashing.
    return try {
        if (folder != null) loadFromFolder(context, folder)
        else loadFromMediaStore(context)
    } catch (e: Exception) {
        emptyList()
    }
}

private fun loadFromMediaStore(context: Context): List<GalleryPhoto> {
    val result = mutableListOf<GalleryPhoto>()
    val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)
    // The argument "Pictures/TakeCam%" matches every RELATIVE_PATH that starts with this prefix,
    // so subfolders below it are included too.
    val selection = "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?"
    val selectionArgs = arrayOf("Pictures/TakeCam%")
    // Newest DATE_ADDED comes first, and ties are broken by the higher _ID. Cursor columns 0 and 1
    // follow the projection order.
    context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
        "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC"
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            // The item URI is the images collection URI with the row's _ID appended. A null
            // display name becomes an empty string.
            val uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
            result.add(GalleryPhoto(uri, cursor.getString(1) ?: ""))
        }
    }
    return result
}

private fun loadFromFolder(context: Context, folder: String): List<GalleryPhoto> {
    // The folder string is parsed as a tree URI. The children URI lists only the direct children
    // of the tree's root document.
    val treeUri = Uri.parse(folder)
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(
        treeUri, DocumentsContract.getTreeDocumentId(treeUri))
    val result = mutableListOf<GalleryPhoto>()
    context.contentResolver.query(children, arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE), null, null, null)?.use { cursor ->
        while (cursor.moveToNext()) {
            // Rows without a display name are skipped. Only rows with MIME type image/jpeg and a
            // name starting with TakeCam_ are kept.
            val name = cursor.getString(1) ?: continue
            if (cursor.getString(2) != "image/jpeg" || !name.startsWith("TakeCam_")) continue
            result.add(GalleryPhoto(
                DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0)), name))
        }
    }
    // Order is by display name, descending, so "TakeCam_b.jpg" comes before "TakeCam_a.jpg".
    return result.sortedByDescending { it.name }
}

/** Loescht ein Galeriefoto – MediaStore- bzw. SAF-Eintrag */
private fun deleteGalleryPhoto(context: Context, photo: GalleryPhoto) {
    // The "media" authority marks MediaStore URIs, and any other authority is treated as a
    // document URI. A failed MediaStore delete is swallowed here, and the caller detects it by
    // reloading.
    if (photo.uri.authority == "media") {
        runCatching { context.contentResolver.delete(photo.uri, null, null) }
    } else {
        FolderStorage.delete(context, photo.uri)
    }
}

/**
 * Schwarze Galerie: Vollbildfotos horizontal durchwischen (HorizontalPager),
 * das aktuelle Foto kann geloescht werden. Zurueck (Geste/Button) schliesst.
 */
@Composable
fun PhotoGallery(folder: String?, onClose: () -> Unit) {
    val context = LocalContext.current
    // Null means the list is still loading, while an empty list means loading finished with no
    // photos.
    var photos by remember { mutableStateOf<List<GalleryPhoto>?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var deleteFailed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Reloads on the IO dispatcher whenever folder changes, and on first composition.
    LaunchedEffect(folder) { photos = withContext(Dispatchers.IO) { loadGalleryPhotos(context, folder) } }
    // When deleteFailed turns true, the effect waits two seconds and resets it. That reset
    // restarts the effect with false, which does nothing.
    LaunchedEffect(deleteFailed) { if (deleteFailed) { delay(2000); deleteFailed = false } }
    BackHandler(onBack = onClose)
    val list = photos
    // pageCount reads the captured list, so it is 0 while loading and follows the size after each
    // reload.
    val pagerState = rememberPagerState(pageCount = { list?.size ?: 0 })

    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {
        // Taps abfangen
        detectTapGestures { }
    }) {
        if (list != null && list.isNotEmpty()) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                key = { page -> list[page].uri.toString() }
            ) { page ->
                val photoUri = list[page].uri
                // The bitmap starts as null, so nothing is drawn until decoding finishes. Decoding
                // restarts only when the page's URI changes.
                val bitmap by produceState<ImageBitmap?>(null, photoUri) {
                    value = withContext(Dispatchers.IO) { decodePhoto(context, list[page].uri) }
                }
                bitmap?.let { bmp ->
                    Image(bmp, contentDescription = null, modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit)
                }
            }
        }
        Box(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Zurueck oben links, Zaehler oben mittig, Loeschen unten mittig.
            // deleteFailed erscheint mittig als weisser Text.
            OverlayIconButton(R.drawable.ic_back, R.string.back, true, onClose,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp))
            if (list != null && list.isNotEmpty()) {
                // currentPage is zero-based, so the first of five photos reads "1 / 5".
                Text("${pagerState.currentPage + 1} / ${list.size}",
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 18.dp),
                    color = Color.White)
                OverlayIconButton(R.drawable.ic_delete, R.string.photo_delete, true,
                    onClick = { showDeleteDialog = true },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
            } else if (list != null) {
                // This icon appears only once loading has finished with an empty list. While
                // loading, only the back button is shown.
                Icon(painterResource(R.drawable.ic_gallery), contentDescription = null,
                    tint = Color.White.copy(alpha = 0.4f),
                    modifier = Modifier.align(Alignment.Center).size(64.dp))
            }
            if (deleteFailed) {
                Text(stringResource(R.string.photo_delete_failed),
                    modifier = Modifier.align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                        .padding(12.dp), color = Color.White)
            }
        }
        if (showDeleteDialog && list != null && list.isNotEmpty()) {
            // Clamps the page index into the current list bounds. For example, page 5 with three
            // photos selects index 2.
            val target = list[pagerState.currentPage.coerceIn(0, list.size - 1)]
            IconDialog(
                title = stringResource(R.string.photo_delete_title),
                buttons = {
                    EditActionButton(R.drawable.ic_close, R.string.cancel, true, false,
                        onClick = { showDeleteDialog = false })
                    EditActionButton(R.drawable.ic_delete, R.string.delete, true, false, onClick = {
                        showDeleteDialog = false
                        scope.launch {
                            // Deleting and reloading run in one IO block, so the new list reflects
                            // the state after the delete attempt.
                            val updated = withContext(Dispatchers.IO) {
                                deleteGalleryPhoto(context, target)
                                loadGalleryPhotos(context, folder)
                            }
                            photos = updated
                            // If the target URI is still in the reloaded list, the delete is
                            // treated as failed and the two-second message is shown.
                            if (updated.any { it.uri == target.uri }) deleteFailed = true
                        }
                    })
                })
        }
    }
}

/** Vollbild-Dekodierung: laengste Seite auf 1600 Bildpunkte begrenzt, Software-Bitmap (Compose) */
private fun decodePhoto(context: Context, uri: Uri): ImageBitmap? = try {
    // Reads the photo through the content resolver, so both MediaStore and document URIs work.
    val source = ImageDecoder.createSource(context.contentResolver, uri)
    ImageDecoder.decodeBitmap(source) { decoder, head, _ ->
        val longest = maxOf(head.size.width, head.size.height)
        // Only images whose longest side exceeds 1600 are scaled. For example, 4000×3000 gives
        // scale 0.4 and a target of 1600×1200, while 1200×900 is decoded at full size.
        if (longest > 1600) {
            val scale = 1600f / longest
            decoder.setTargetSize((head.size.width * scale).toInt(), (head.size.height * scale).toInt())
        }
        // Software allocation keeps the pixels in ordinary memory rather than hardware-only
        // storage. Any decode error returns null, and that page then stays blank.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }.asImageBitmap()
} catch (e: Exception) { null }
