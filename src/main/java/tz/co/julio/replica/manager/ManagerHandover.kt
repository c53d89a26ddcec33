/*
 * Shows a QR code for a handover payload and lets a teammate verify a handover code, by camera or
 * by typing, and then record the delivery. managerHandoverCode accepts either a bare 48-character
 * lowercase hex code or a replicamanager link tied to the current business, and returns the bare
 * code or null. ManagerHandoverSheet draws the QR and can open ManagerHandoverScanSheet on top of
 * it. That sheet resolves the code through the repository to show a packing preview, then hands
 * its loading, raw and error state to HandoverCompleteAction. ManagerQrCamera runs ZXing on
 * CameraX frames on one background thread and posts only the first result to the main thread.
 */
package tz.co.julio.replica.manager

import android.Manifest
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import org.json.JSONObject

fun managerHandoverCode(value: String, business: String): String? = runCatching {
    // A bare code is accepted without any business check, and only lowercase hex matches.
    if (value.matches(Regex("[a-f0-9]{48}"))) value
    else {
        val link = URI(value)
        val parts = (link.rawPath ?: "").split('/')
        // A port of -1 means the link names no port. Any query, fragment or user info also rejects
        // the link.
        val ok = link.scheme == "replicamanager" && link.host == "handover" && link.port == -1 &&
            link.userInfo == null && link.rawQuery == null && link.fragment == null && parts.size == 3 &&
            parts[0].isEmpty() && parts[1] == business && parts[2].matches(Regex("[a-f0-9]{48}"))
        if (ok) parts[2] else null
    }
}.getOrNull()

/**
 * Shows the handover QR built from code's payload with its number and expiry date. It can open the
 * scan sheet on top of itself.
 */
@Composable
fun ManagerHandoverSheet(model: ManagerModel, b: JSONObject, code: JSONObject, dismiss: () -> Unit) {
    var scan by remember { mutableStateOf(false) }
    // Keyed on the payload, so the 640×640 bitmap is encoded again only when the payload changes,
    // not on every recomposition.
    val bitmap = remember(code.optString("payload")) {
        val size = 640
        val bits = QRCodeWriter().encode(code.getString("payload"), BarcodeFormat.QR_CODE, size, size)
        // The flat index maps to x = it % size and y = it / size, which is row-major order to
        // match setPixels with a stride of size. For example, it = 641 gives the pixel at (1, 1).
        val pixels = IntArray(size * size) { if (bits[it % size, it / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, size, 0, 0, size, size) }
    }
    ModalBottomSheet(onDismissRequest = dismiss) {
        Column(Modifier.fillMaxWidth().padding(24.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            ManagerSection("Verified packing. Clear handover.", code.optString("number"))
            Image(bitmap.asImageBitmap(), "Private expiring handover QR code", Modifier.sizeIn(maxWidth = 300.dp, maxHeight = 300.dp).aspectRatio(1f))
            Text("Valid until ${managerDate(code.optString("expires_at"))}", style = MaterialTheme.typography.labelMedium)
            Text("An authorized teammate in this business can scan this code. It does not contain customer details or verify the recipient's identity.", color = managerMuted, style = MaterialTheme.typography.bodySmall)
            OutlinedButton({ scan = true }, Modifier.fillMaxWidth()) { ManagerLabel(ManagerSymbol.Complete, "Scan handover code", 18.dp) }
            TextButton(dismiss) { Text("Done") }
        }
    }
    // Completing a handover closes both sheets. Dismissing the scan sheet only returns to the QR.
    if (scan) ManagerHandoverScanSheet(model, b, { scan = false; dismiss() }) { scan = false }
}

@Composable
fun ManagerHandoverScanSheet(model: ManagerModel, b: JSONObject, onCompleted: () -> Unit, dismiss: () -> Unit) {
    // Loading, raw and error are kept as MutableState objects so HandoverCompleteAction can write
    // them directly during confirmation.
    val scope = rememberCoroutineScope(); val business = b.getString("id")
    val rawState = remember { mutableStateOf("") }; var raw by rawState; var preview by remember { mutableStateOf<JSONObject?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }; var camera by remember { mutableStateOf(false) }; var error by errorState
    val loadingState = remember { mutableStateOf(false) }; var loading by loadingState; var checked by remember { mutableStateOf(false) }
    // Runs the check on the composition's scope, so leaving the sheet cancels a request that is
    // still in flight.
    fun resolve(value: String) {
        scope.launch {
            // Malformed input is rejected here, before any network call, and stops the camera so the
            // code can be typed or scanned again.
            val code = managerHandoverCode(value, business) ?: run { camera = false; error = "Use a Replica Manager handover code for this business."; return@launch }
            loading = true
            // raw is replaced with the normalized code, so a scanned link shows as the bare code.
            // The camera is stopped only after a successful response.
            try { raw = code; preview = model.repository.call("businesses/$business/handover/resolve", "POST", JSONObject().put("code", code)); camera = false; error = null }
            catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { camera = false; error = failure.message } finally { loading = false }
        }
    }
    // If the permission is refused, the typed-entry path stays available.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) camera = true else error = "Camera permission was not granted. You can enter the code instead." }
    // The sheet cannot be dismissed while a request is running.
    ModalBottomSheet(onDismissRequest = { if (!loading) dismiss() }) {
        Column(Modifier.fillMaxWidth().padding(24.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            ManagerSection("Handover verification", "Scan, check the order, then record delivery")
            // Scans that arrive while a request is running are ignored, so one code cannot start
            // two requests.
            if (camera) ManagerQrCamera(onFound = { if (!loading) resolve(it) }, onError = { camera = false; error = it })
            else if (preview == null) { OutlinedButton({ permission.launch(Manifest.permission.CAMERA) }, Modifier.fillMaxWidth(), enabled = !loading) { ManagerLabel(ManagerSymbol.Complete, "Scan QR", 18.dp) }; ManagerInput("Or enter handover code", raw, { raw = it.take(200) }); Button({ resolve(raw) }, Modifier.fillMaxWidth(), enabled = raw.isNotBlank() && !loading) { Text("Verify code") } }
            preview?.let { order ->
                ManagerPanel { Text(order.optString("number"), style = MaterialTheme.typography.headlineSmall); order.objects("packing").forEach { item -> Text("${item.optString("title")} · ${item.optInt("checked")} / ${item.optInt("required")} checked") }; Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked, { checked = it }); Text("I checked the recipient and handed over the items.", style = MaterialTheme.typography.bodySmall) } }
                // Confirmation is enabled only after the recipient checkbox is ticked and while
                // nothing is loading.
                Button({ scope.launch { HandoverCompleteAction(model, business, onCompleted, loadingState, rawState, errorState).run() } }, Modifier.fillMaxWidth(), enabled = checked && !loading) { ManagerLabel(ManagerSymbol.Complete, "Confirm handover", 18.dp) }
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Shows a camera preview with a framing box and decodes QR codes from the analysis frames.
 */
@Composable private fun ManagerQrCamera(onFound: (String) -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current; val owner = LocalLifecycleOwner.current
    val controller = remember { LifecycleCameraController(context) }
    val executor = remember { Executors.newSingleThreadExecutor() }
    val updatedFound = rememberUpdatedState(onFound); val updatedError = rememberUpdatedState(onError)
    DisposableEffect(controller, owner) {
        // Only the first decoded code or failure is reported
        var delivered = false
        controller.setImageAnalysisAnalyzer(executor) { proxy ->
            try {
                if (!delivered) {
                    val plane = proxy.planes[0]; val width = proxy.width; val height = proxy.height
                    val buffer = plane.buffer
                    // Copy the luminance plane row by row, skipping row padding and pixel stride
                    val bytes = ByteArray(width * height); val row = ByteArray(plane.rowStride)
                    for (y in 0 until height) {
                        val offset = y * plane.rowStride; if (offset >= buffer.limit()) break
                        // The last row can be shorter than rowStride, so the copy is limited to
                        // the bytes that remain.
                        buffer.position(offset); val count = minOf(plane.rowStride, buffer.remaining()); buffer.get(row, 0, count)
                        for (x in 0 until width) {
                            val sample = x * plane.pixelStride
                            // Samples past the bytes read stay zero rather than reading outside
                            // the row.
                            if (sample < count) bytes[y * width + x] = row[sample]
                        }
                    }
                    // The whole frame is decoded without inversion, not just the area inside the
                    // drawn box.
                    val source = PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false)
                    // Decoding is limited to QR codes. A ReaderException means this frame held no
                    // readable code, and the next frame is tried.
                    val value = MultiFormatReader().apply { setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))) }.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
                    delivered = true
                    // The analyzer runs on the background executor, so the result is posted to the
                    // main thread.
                    ContextCompat.getMainExecutor(context).execute { updatedFound.value(value) }
                }
            } catch (ignored: ReaderException) {} catch (failure: Exception) {
                // Any other failure is reported once, and scanning then stops delivering.
                if (!delivered) { delivered = true; ContextCompat.getMainExecutor(context).execute { updatedError.value("Camera scanning could not continue. Enter the code instead.") } }
            } finally { proxy.close() }
        }
        // Binding failures are reported at once, on the composition thread.
        try { controller.bindToLifecycle(owner) } catch (failure: Exception) { updatedError.value("Camera is unavailable. Enter the code instead.") }
        // The effect's disposal is handed to QrCameraDisposable with the controller and the
        // executor.
        QrCameraDisposable(controller, executor)
    }
    Box(Modifier.fillMaxWidth().height(280.dp), Alignment.TopStart) {
        AndroidView({ PreviewView(it).apply { this.controller = controller } }, Modifier.fillMaxSize())
        // The rounded box is only a visual guide and does not limit decoding.
        Box(Modifier.align(Alignment.Center).size(210.dp).border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(24.dp)))
    }
}
