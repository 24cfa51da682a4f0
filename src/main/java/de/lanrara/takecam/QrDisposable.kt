/*
 * Closes the QR analyzer, then shuts the executor down, which lets submitted tasks finish but
 * accepts no new ones.
 */
package de.lanrara.takecam

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class QrDisposable(
    private val qrAnalyzer: QrAnalyzer,
    private val qrExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        qrAnalyzer.close()
        qrExecutor.shutdown()
    }
}
