/*
 * Renders one staged upload inside a column: a title, a stage badge, the transfer percent and
 * size, and Retry/Resume and Discard buttons. A shared work state holds the key of the upload
 * being retried. While it is set, the card with that key shows a progress bar and text, and this
 * card's buttons are disabled. The retry handler re-sends the upload, reloads the media library
 * into storage and rereads the staged list. The discard handler removes the staged item and
 * rereads the list.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
private fun ColumnScope.UploadItem(
    u: JSONObject,
    work: MutableState<String?>,
    progress: MutableState<String>,
    scope: CoroutineScope,
    model: ManagerModel,
    business: String,
    uploads: MutableState<List<JSONObject>>,
    storage: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    // replaceFirstChar capitalises only the first letter, so a purpose of "logo" shows as "Logo".
    Text(
        u.optString("purpose").replaceFirstChar { it.uppercase() } + " · " + u.optString("mime"),
        style = MaterialTheme.typography.titleMedium,
    )
    ManagerStatus(u.optString("stage"))
    // Integer division floors the size: 1536 bytes shows as 1 KB, and anything under 1024 shows as
    // 0 KB.
    Text(
        "${u.optInt("progress")}% transferred · ${u.optLong("bytes") / 1024} KB",
        color = managerMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Matching by key keeps the progress bar on the card being retried only.
    if (readWorking(work) == u.optString("key")) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(readProgress(progress), style = MaterialTheme.typography.labelMedium)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The handler is rebuilt only when a listed key changes. Work, progress, storage and error
        // are not keys, so the remembered handler keeps the state objects it was built with.
        val retry = remember(scope, u, model, business, uploads) {
            UploadRetryClick(scope, u, model, business, work, progress, storage, error, uploads)
        }
        OutlinedButton(
            onClick = retry,
            enabled = readWorking(work) == null,
        ) { UploadButtonLabel(u) }
        val discard = remember(scope, model, u, uploads, business) {
            UploadDiscardClick(scope, model, u, business, uploads)
        }
        TextButton(onClick = discard, enabled = readWorking(work) == null) { DiscardUploadLabel() }
    }
    Text(
        "Discarding removes this phone's prepared copy only. A file already received by the server remains in the media library.",
        color = managerMuted,
        style = MaterialTheme.typography.labelSmall,
    )
}

private fun readWorking(work: MutableState<String?>) = work.value
private fun readProgress(progress: MutableState<String>) = progress.value

/** Retry: the same send as Media & storage's Retry, then the staged list and the library are read again. */
private class UploadRetryClick(
    private val scope: CoroutineScope, private val u: JSONObject, private val model: ManagerModel, private val business: String, private val work: MutableState<String?>,
    private val progress: MutableState<String>, private val storage: MutableState<JSONObject?>, private val error: MutableState<String?>, private val uploads: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        // The finally block clears work and rereads the staged list whether the retry succeeds or
        // fails, so the buttons re-enable and the card shows the new stage.
        scope.launch {
            // Work is set first to disable the buttons before the send starts. Progress is cleared
            // so text from an earlier run is not shown.
            work.value = u.optString("key"); progress.value = ""
            // The callback turns each progress value into text with ReplicaFormat.mediaBytes. The
            // library reload runs only if retryStagedUpload returns without throwing.
            try { model.repository.retryStagedUpload(business, u) { progress.value = ReplicaFormat.mediaBytes(it) }; loadStorage(model, business, storage, error) }
            catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message }
            finally { work.value = null; uploads.value = model.repository.stagedUploads(business) }
        }
    }
}

/** Discard: a media upload through discardStagedUpload, any other staged change through discardStagedEffect. */
private class UploadDiscardClick(private val scope: CoroutineScope, private val model: ManagerModel, private val u: JSONObject, private val business: String, private val uploads: MutableState<List<JSONObject>>) : () -> Unit {
    override fun invoke() {
        // A missing effect reads as an empty string through optString, so it takes the
        // discardStagedEffect path. The staged list is reread after either discard.
        scope.launch { if (u.optString("effect") == "media") model.repository.discardStagedUpload(u) else model.repository.discardStagedEffect(u); uploads.value = model.repository.stagedUploads(business) }
    }
}

/**
 * Stages starting with "failed-" show Retry. Any other stage, including an empty one, shows
 * Resume. Both labels trigger the same handler.
 */
@Composable private fun UploadButtonLabel(u: JSONObject) = Text(if (u.optString("stage").startsWith("failed-")) "Retry" else "Resume")
@Composable private fun DiscardUploadLabel() = Text("Discard")
