package tz.co.julio.replica.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch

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
    if (current.mime.startsWith("video/")) return VideoReview(current, queue)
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

/** A video is trimmed to a clip of at most the request's limit, from a chosen start, through runVideoReview. */
@Composable
private fun VideoReview(request: MediaReviewRequest, queue: MediaReviewQueue) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    val player = remember(request) { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(request.uri)); prepare() } }
    val duration = remember(request) { mutableLongStateOf(0L) }; val start = remember(request) { mutableLongStateOf(0L) }
    val length = remember(request) { mutableLongStateOf(request.limitMs) }; val error = remember(request) { mutableStateOf("") }; val busy = remember(request) { mutableStateOf(false) }
    DisposableEffect(player) {
        val listener = object : Player.Listener { override fun onPlaybackStateChanged(state: Int) { if (player.duration > 0) duration.longValue = player.duration } }
        player.addListener(listener)
        onDispose { player.removeListener(listener); player.release() }
    }
    AlertDialog(
        onDismissRequest = queue::cancel,
        title = { Text("Trim video") },
        text = {
            Column {
                ReplicaVideoPlayer(player, Modifier.fillMaxWidth().heightIn(max = 240.dp))
                Text("Start ${start.longValue / 1000} s · length ${length.longValue / 1000} s")
                if (duration.longValue > 1000) Slider(start.longValue.toFloat(), { start.longValue = it.toLong() }, valueRange = 0f..(duration.longValue - 1000).toFloat())
                Slider(length.longValue.toFloat(), { length.longValue = it.toLong() }, valueRange = 1000f..request.limitMs.toFloat())
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton({ busy.value = true; error.value = ""; scope.launch { runVideoReview(context, player, request, emptyList(), queue, start, length, error, busy) } }, enabled = !busy.value) { Text("Use clip") } },
        dismissButton = { TextButton(queue::cancel) { Text("Cancel") } },
    )
}
