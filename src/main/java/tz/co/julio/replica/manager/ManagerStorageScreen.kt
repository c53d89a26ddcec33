/*
 * Renders a business's media storage screen: usage against allowance, uploads still staged on the
 * device with Retry and Discard, a storage reachability check, and the library list with a
 * confirmed delete. Library data comes from the repository's "businesses/{id}/media" call into one
 * JSONObject state. Staged uploads come from the repository's local list and are read again after
 * each retry or discard. Failures from loading, retrying, discarding and deleting share one error
 * text, while CancellationException is rethrown so a cancelled coroutine is not reported. Each
 * library entry is drawn through MediaImage, which keeps its own state.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.ColumnScope
import java.util.Locale
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import tz.co.julio.replica.PhIcons
import java.util.concurrent.CancellationException

/**
 * Only staged is keyed to businessId, so switching business starts it empty until the effect fills
 * it; data and error keep their previous values until the next load succeeds or fails.
 */
@Composable
internal fun ManagerStorageScreen(model: ManagerModel, b: JSONObject) {
    val scope = rememberCoroutineScope(); val businessId = b.getString("id")
    var data by remember { mutableStateOf(JSONObject()) }
    var error by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    var connection by remember { mutableStateOf<String?>(null) }
    var checkingConnection by remember { mutableStateOf(false) }
    var staged by remember(businessId) { mutableStateOf(emptyList<JSONObject>()) }
    var working by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableStateOf("") }
    // A successful load replaces data and clears error; a failed load keeps the last loaded data
    // and shows the message instead.
    suspend fun loadLibrary() { try { data = model.repository.call("businesses/$businessId/media"); error = null } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } }
    // Shows a failure as the screen's error; afterwards the staged list and the library are read again.
    suspend fun errorRun(block: suspend () -> Unit) { try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { working = null; staged = model.repository.stagedUploads(businessId); loadLibrary() } }
    // Both effects are keyed on businessId, so the staged list and the library are read again
    // whenever the business changes.
    LaunchedEffect(businessId) { staged = model.repository.stagedUploads(businessId) }
    LaunchedEffect(businessId) { loadLibrary() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Usage uses whole-number division, so 5,767,168 bytes shows as 5 MB and anything under
        // 1,048,576 bytes as 0; missing fields read as 0 through optLong.
        item { ManagerHeading("Media library", "Private business storage, organized.", PhIcons.regular.photoLibrary); Text("${data.optLong("bytes") / 1024 / 1024} / ${data.optLong("allowance_bytes") / 1024 / 1024} MB"); Text("Only unused catalog and brand files can be removed here. Receipts and conversation attachments are retained with their records.") }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        item { TextButton({ scope.launch { loadLibrary() } }) { Text("Refresh") } }
        if (staged.isNotEmpty()) item { Text("Incomplete uploads") }
        // The "staged:" prefix keeps these keys apart from the library items' id keys in the same
        // LazyColumn.
        items(staged, key = { "staged:${it.getString("key")}" }) { upload ->
            val busy = working == upload.getString("idempotency_key")
            // An upload with no upload_id, or whose stage begins "failed-", is shown as needing
            // recovery rather than as pending.
            val failed = upload.isNull("upload_id") || upload.optString("stage").startsWith("failed-")
            ReplicaSurface { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(upload.optString("file_name"), style = MaterialTheme.typography.titleSmall)
                // Failure text comes first, then live progress while busy, then the offline note;
                // last_error is appended only when it is not blank.
                Text(if (failed) "Upload needs recovery • ${upload.optString("attempts")} attempts" + (upload.optString("last_error").takeIf(String::isNotBlank)?.let { " • $it" } ?: "") else progress.takeIf { busy }?.let { "Uploading • $it" } ?: "Saved on this device. Retry when online.")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // working is set before the retry so the row turns busy; each progress count
                    // becomes text, e.g. 1,572,864 shows "Uploading • 1.5 MB", and errorRun clears
                    // working and reloads afterwards, success or failure.
                    TextButton(enabled = !busy, onClick = { scope.launch { working = upload.getString("idempotency_key"); progress = ""; errorRun { model.repository.retryStagedUpload(businessId, upload) { p -> progress = ReplicaFormat.mediaBytes(p) } } } }) { Text(if (busy) "Uploading" else "Retry") }
                    // Rows whose effect is "media" go to discardStagedUpload; any other effect
                    // goes to discardStagedEffect.
                    TextButton(enabled = !busy, onClick = { scope.launch { errorRun { if (upload.getString("effect") == "media") model.repository.discardStagedUpload(upload) else model.repository.discardStagedEffect(upload) }; staged = model.repository.stagedUploads(businessId) } }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Discard") }
                }
            } }
        }
        item { OutlinedCard { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Upload connection", style = MaterialTheme.typography.titleMedium)
            Text("Check this phone's native connection without sending account details.", style = MaterialTheme.typography.bodySmall)
            // The old result is cleared first so it never sits beside a new check; an exception's
            // message becomes the result text, and the finally re-enables the button.
            OutlinedButton({ scope.launch { checkingConnection = true; connection = null; connection = try { if (model.repository.canReachStorage()) "Connected to Tigris upload." else "Tigris upload is not reachable from this phone." } catch (e: CancellationException) { throw e } catch (e: Exception) { e.message } finally { checkingConnection = false } } }, enabled = !checkingConnection) { Text(if (checkingConnection) "Checking…" else "Check connection") }
            connection?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        } } }
        // Only items with a null retained_reference offer deletion, and the button only sets
        // deleting; nothing is sent until Delete is confirmed in the dialog.
        items(objects(data, "media"), key = { it.optString("id") }) { item -> ReplicaSurface { Column(Modifier.padding(12.dp)) { MediaImage(model, item, businessId); Text(item.optString("file_name"), style = MaterialTheme.typography.titleSmall); Text("${item.optString("kind").replaceFirstChar(Char::titlecase)} • ${ReplicaFormat.mediaBytes(item.optLong("byte_size"))}"); if (item.isNull("retained_reference")) TextButton({ deleting = item }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Delete if unused") } else Text("Retained by conversation history") } } }
    }
    // A confirmed delete posts media_id, then closes the dialog and reloads; a failure closes the
    // dialog and shows the message as the screen error.
    deleting?.let { item -> AlertDialog({ deleting = null }, { TextButton({ scope.launch { try { model.repository.call("businesses/$businessId/media/delete", "POST", JSONObject().put("media_id", item.optString("id"))); deleting = null; loadLibrary() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message; deleting = null } } }) { Text("Delete") } }, dismissButton = { TextButton({ deleting = null }) { Text("Keep") } }, title = { Text("Delete media permanently?") }, text = { Text("This stored file reference will be removed if it is still unused.") }) }
}

/**
 * Gives the screen's rows the shared ManagerSurface container with column content.
 */
@Composable
internal fun ReplicaSurface(content: @Composable ColumnScope.() -> Unit) = ManagerSurface(content = content)

/**
 * Formats byte counts with 1024-based units and a dot decimal separator from Locale.US, whatever
 * the device locale.
 */
internal object ReplicaFormat {
    /** 1,572,864 gives "1.5 MB"; below a kilobyte, bytes. */
    fun mediaBytes(bytes: Long): String = when {
        bytes >= 1_048_576 -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
        // 1536 bytes gives "1.5 KB"; 1,048,575 stays in this branch and rounds to "1024.0 KB".
        bytes >= 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}

/** A library item as ManagerStorageItem shows it (attachment view when ready, Retry when failed); deletion stays with the screen's "Delete if unused". */
@Composable
internal fun MediaImage(model: ManagerModel, item: JSONObject, businessId: String) {
    val scope = rememberCoroutineScope()
    // Each item keeps its own deleting, refreshed data and error, so one item's failure shows only
    // under that item.
    val deleting = remember { mutableStateOf<JSONObject?>(null) }; val data = remember { mutableStateOf<JSONObject?>(null) }; val error = remember { mutableStateOf<String?>(null) }
    // A delete requested from the item goes straight to the server, then the item is read again.
    LaunchedEffect(deleting.value) { deleting.value?.let { deleteMedia(model, businessId, it, deleting, data, error) } }
    // Shows the refreshed entry from data with the same id when there is one, otherwise the item
    // from the screen's library list.
    ManagerStorageItem(data.value?.objects("media")?.firstOrNull { it.optString("id") == item.optString("id") } ?: item, model, JSONObject(), scope, businessId, deleting, data, error)
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
