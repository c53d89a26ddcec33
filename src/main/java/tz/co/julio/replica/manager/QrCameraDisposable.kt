/*
 * Disposal result for a Compose effect. It detaches the image analyzer, then unbinds the camera
 * controller, and finally shuts down the analysis executor.
 */
package tz.co.julio.replica.manager

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

internal class QrCameraDisposable(
  private val controller: LifecycleCameraController,
  private val executor: ExecutorService,
) : DisposableEffectResult {
  override fun dispose() {
    controller.clearImageAnalysisAnalyzer()
    controller.unbind()
    executor.shutdown()
  }
}
