/*
 * Draws one stored media entry as a column showing its state and size, and the attachment when the
 * state is ready. Users with catalog.write get a delete-request button, and failed entries show
 * their processing message. Click handlers are remembered per media object, so recomposition
 * reuses them. Delete goes through MarkDeleting with the shared deleting state, while retry
 * launches work in the given scope.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

@Composable
internal fun ManagerStorageItem(
    media: JSONObject,
    model: ManagerModel,
    business: JSONObject,
    scope: CoroutineScope,
    businessId: String,
    deleting: MutableState<JSONObject?>,
    data: MutableState<JSONObject?>,
    error: MutableState<String?>
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), Arrangement.Top, Alignment.Start) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            ManagerStatus(media.optString("state"))
            // Integer division gives whole kilobytes: 2047 bytes shows 1 KB, and a missing bytes
            // field shows 0 KB.
            Text("${media.optLong("bytes") / 1024} KB", style = MaterialTheme.typography.labelMedium)
        }
        if (media.optString("state") == "ready") { ManagerAttachment(model, media) }
        if (canManage(business, "catalog.write")) {
            TextButton(remember(media) { MarkDeleting(media, deleting) }) { Text("Request delete") }
        }
        if (media.optString("state") == "failed") {
            // optString returns the text "null" for a JSON null, so that case is blanked here.
            Text(media.optString("processing_message").takeUnless { it == "null" }.orEmpty(), style = MaterialTheme.typography.bodySmall)
        }
        // An explicit retryable flag wins. Without one, a scan_status of pending or unavailable
        // counts as retryable, and the state must still be failed.
        if (
            media.optBoolean("retryable", media.optString("scan_status") in setOf("pending", "unavailable")) &&
            media.optString("state") == "failed"
        ) {
            TextButton(
                remember(scope, model, media, businessId) {
                    ManagerStorageRetryAction(scope, model, media, businessId, data, error)
                }
            ) {
                Text("Retry")
            }
        }
    }
}
