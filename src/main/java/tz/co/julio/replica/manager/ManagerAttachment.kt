/*
 * Shows a chat attachment described by a JSON object (its "url", "mime" and "file_name" keys) and
 * picks one of three actions by MIME type: an inline image preview, in-sheet playback for video
 * and audio, or saving to a user-chosen document for PDFs and all other types. ManagerAttachment
 * holds the sheet-visible and error state and one CreateDocument launcher that every save path
 * shares; each save fetches the bytes again through model.repository.image and writes them to the
 * picked Uri. ManagerPlayback downloads the same bytes into a temporary cache file, hands it to an
 * ExoPlayer, pauses on ON_STOP, and on disposal releases the player and deletes the file.
 */
package tz.co.julio.replica.manager

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tz.co.julio.replica.PhIcons
import tz.co.julio.replica.media.ReplicaVideoPlayer

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ManagerAttachment(model: ManagerModel, media: JSONObject) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val path = media.optString("url")
    val mime = media.optString("mime")
    var viewing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The document MIME type is fixed when the launcher is registered, and a blank mime falls back
    // to a generic binary type; the callback gets a null Uri when the picker is cancelled, so
    // nothing is fetched or written then.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime.ifBlank { "application/octet-stream" })) { uri ->
        if (uri != null) {
            scope.launch {
                try {
                    val bytes = model.repository.image(path)
                    withContext(Dispatchers.IO) {
                        // A null stream from openOutputStream skips use, so the elvis throws and
                        // the catch below turns it into the visible error message.
                        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                            ?: throw IllegalStateException("Destination unavailable.")
                    }
                    error = null
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    error = exception.message
                }
            }
        }
    }
    // Only images render inline; tapping the card opens the larger preview in the sheet.
    if (mime.startsWith("image/")) {
        OutlinedCard(onClick = { viewing = true }) {
            ManagerPhoto(model, path, Modifier.fillMaxWidth().height(185.dp))
        }
    } else {
        // Branch order matters: PDF is tested first, then anything that is not video or audio is
        // saved, so only video and audio open the sheet; for example "text/plain" with a blank
        // file_name saves as "Replica-file".
        OutlinedButton(onClick = {
            if (mime == "application/pdf") {
                saver.launch("Replica-document.pdf")
            } else if (!mime.startsWith("video/") && !mime.startsWith("audio/")) {
                // Other files can't be played, so they go to the save picker as well.
                saver.launch(media.optString("file_name").ifBlank { "Replica-file" })
            } else {
                viewing = true
            }
        }) {
            Icon(
                when {
                    mime.startsWith("video/") -> PhIcons.regular.videocam
                    mime.startsWith("audio/") -> PhIcons.regular.mic
                    else -> PhIcons.regular.attachFile
                },
                contentDescription = null,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                when {
                    mime == "application/pdf" -> "Save PDF"
                    mime.startsWith("video/") -> "Play video"
                    mime.startsWith("audio/") -> "Play audio"
                    else -> "Save file"
                },
            )
        }
    }
    // The message stays until a later save succeeds and sets it back to null.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (viewing) {
        // The sheet is only opened by images or by video and audio, so its non-image branch always
        // has a playable type.
        ModalBottomSheet(onDismissRequest = { viewing = false }) {
            if (mime.startsWith("image/")) {
                ManagerPhoto(model, path, Modifier.fillMaxWidth().height(430.dp), ContentScale.Fit)
            } else {
                ManagerPlayback(model, path, mime) {
                    // Audio gets the literal suffix "audio", since the MIME type is not mapped to
                    // a real extension here.
                    saver.launch("Replica-media.${if (mime.startsWith("video/")) "mp4" else "audio"}")
                }
            }
            Row(Modifier.padding(18.dp)) {
                TextButton(onClick = {
                    saver.launch(
                        "Replica-media.${
                            when {
                                mime.startsWith("image/") -> "jpg"
                                mime.startsWith("video/") -> "mp4"
                                else -> "audio"
                            }
                        }",
                    )
                }) { Text("Save") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { viewing = false }) { Text("Close") }
            }
        }
    }
}

/**
 * Plays a remote video or audio file through ExoPlayer after copying it into the app cache; onSave
 * is forwarded only to the video player's controls.
 */
@Composable
fun ManagerPlayback(model: ManagerModel, url: String, mime: String, onSave: (() -> Unit)? = null) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on url, so a new url clears the old file reference and the progress bar shows again.
    var source by remember(url) { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(url) {
        try {
            val bytes = model.repository.image(url)
            // The player reads from a temporary cache file, removed when the effect is disposed.
            source = withContext(Dispatchers.IO) {
                File.createTempFile("manager-playback-", ".bin", context.cacheDir).apply { writeBytes(bytes) }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = exception.message
        }
    }
    // One player per composition; a changed url reuses it, and setMediaItem replaces the previous
    // item.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Runs again once the download sets source; a null source does nothing, so playback starts
    // only after the file exists.
    LaunchedEffect(source) {
        source?.let {
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(it)))
            player.prepare()
            player.playWhenReady = true
        }
    }
    // The dispose block below is not keyed on source, so it reads the latest file through this
    // state; capturing source directly would keep the first value, null, and the temp file would
    // never be deleted.
    val currentSource by rememberUpdatedState(source)
    // Playback pauses when the screen stops but is not resumed on return; the user restarts it
    // from the controls.
    DisposableEffect(player, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            player.release()
            currentSource?.delete()
        }
    }
    if (mime.startsWith("video/")) {
        ReplicaVideoPlayer(player, Modifier.fillMaxWidth().height(310.dp), onSave = onSave)
    } else {
        // Audio uses a plain PlayerView, whose built-in controls fit the short 90dp strip.
        AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = Modifier.fillMaxWidth().height(90.dp))
    }
    // The bar shows only while the download is pending, because success sets source and failure
    // sets error.
    if (source == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
    error?.let { Text(it, Modifier.padding(18.dp), color = MaterialTheme.colorScheme.error) }
}
