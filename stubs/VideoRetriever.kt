/*
 * Stands in for MediaMetadataRetriever's reading of a file under Robolectric: Robolectric's
 * shadow keeps metadata and frames by data source; here the data source is the file's bytes,
 * read from the path or through the content resolver. So a video Stubs.video made reads alike
 * wherever the app copies it (MediaStore, a picked folder, an import), and so does nothing else.
 * Frames are kept at each second, the video's sync frames; a frame is read at the nearest one.
 */
package de.lanrara.takecam.stubs

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@Implements(MediaMetadataRetriever::class)
class VideoRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) = setDataSource(key(File(path).readBytes()))

    @Implementation
    override fun setDataSource(context: Context, uri: Uri) =
        setDataSource(key(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))

    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? =
        super.getFrameAtTime((timeUs + 500_000) / 1_000_000 * 1_000_000, option)

    companion object {
        fun key(bytes: ByteArray): DataSource = DataSource.toDataSource("video:" + bytes.contentHashCode())
    }
}
