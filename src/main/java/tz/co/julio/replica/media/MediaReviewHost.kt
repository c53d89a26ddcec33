package tz.co.julio.replica.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Serves the media review queue while the app is open: the queue accepts requests only while
 * this host is shown for a connected session, and each pending request is reviewed here.
 */
@Composable
fun MediaReviewHost(queue: MediaReviewQueue, active: Boolean) {
    DisposableEffect(queue, active) {
        queue.available = active
        onDispose { queue.available = false }
    }
    val request by queue.pending.collectAsState()
    val current = request ?: return
    val context = LocalContext.current
    val image = remember(current) {
        if (!current.mime.startsWith("image/")) null
        else runCatching { context.contentResolver.openInputStream(current.uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
    }
    AlertDialog(
        onDismissRequest = queue::cancel,
        title = { Text("Review media") },
        text = {
            if (image != null) Image(image.asImageBitmap(), "Selected image", Modifier.fillMaxWidth().heightIn(max = 320.dp))
            else Text("This file can't be shown here.")
        },
        confirmButton = {
            // The reviewed image is kept as a JPEG in this app's own review folder.
            if (image != null) TextButton({
                val file = reviewFile(context, ".jpg")
                file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                queue.accept(context, current, file, "image/jpeg")
            }) { Text("Use image") }
        },
        dismissButton = { TextButton(queue::cancel) { Text("Cancel") } },
    )
}
