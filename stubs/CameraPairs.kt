/*
 * Stands in for the camera service's list of cameras that can stream at once, which Robolectric's
 * camera shadow leaves empty: the back camera "0" with the front camera "1", as a phone that
 * declares FEATURE_CAMERA_CONCURRENT reports them (Stubs.install() declares it), else none.
 */
package de.lanrara.takecam.stubs

import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraManager

@Implements(CameraManager::class)
class CameraPairs : ShadowCameraManager() {
    @Implementation
    protected fun getConcurrentCameraIds(): Set<Set<String>> =
        if (RuntimeEnvironment.getApplication().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_CONCURRENT)) setOf(setOf("0", "1")) else emptySet()
}
