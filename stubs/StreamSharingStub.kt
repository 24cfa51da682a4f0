/*
 * Stands in for CameraX's OpenGL surface processor, which shares one camera stream between the
 * preview and the video (CameraX's answer to preview + video + analysis). There is no GL here:
 * the camera gets an input surface and the outputs are held until CameraX closes them.
 */
package de.lanrara.takecam.stubs

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.processing.SurfaceProcessorInternal
import java.util.concurrent.Executor

class StreamSharingStub : SurfaceProcessorInternal {
    private val direct = Executor { it.run() }

    override fun onInputSurface(request: SurfaceRequest) {
        val texture = SurfaceTexture(0).apply { setDefaultBufferSize(request.resolution.width, request.resolution.height) }
        val surface = Surface(texture)
        request.provideSurface(surface, direct) { surface.release(); texture.release() }
    }

    override fun onOutputSurface(output: SurfaceOutput) {
        output.getSurface(direct) { if (it.eventCode == SurfaceOutput.Event.EVENT_REQUEST_CLOSE) output.close() }
    }

    override fun release() {}
}
