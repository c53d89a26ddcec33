/*
 * Opens a bottom sheet for one notification event. When the event's business is among the model's
 * loaded businesses and the resource is a thread or an order, it hands off to ManagerThreadSheet
 * or ManagerOrderSheet and stops. Otherwise it resolves the notification through the repository,
 * checks that it still points at the same business, and loads the thread, order or product payload
 * to render. Threads whose payload allows sending get a reply box that sends through the
 * repository and then reloads the thread. Failures show as error text, and a 401 ManagerFailure is
 * also passed to model.fail.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

@Composable
fun ManagerNotificationDetail(model: ManagerModel, event: JSONObject, dismiss: () -> Unit) {
    // Collected as state, so a later change to the business list recomposes this and can move the
    // event onto the dedicated thread or order sheet.
    val state by model.state.collectAsState()
    val business = state.businesses
        .firstOrNull { it.optString("id") == event.optString("business_id") }
    // These early returns mean the rest of the function runs only for product or other kinds, or
    // when the business is not in the loaded list.
    if (business != null && event.optString("resource_kind") == "thread") {
        ManagerThreadSheet(model, business, event.getString("resource_id"), dismiss)
        return
    }
    if (business != null && event.optString("resource_kind") == "order") {
        ManagerOrderSheet(
            model,
            business,
            event.getString("resource_id"),
            { model.reload() },
            dismiss,
        )
        return
    }
    val scope = rememberCoroutineScope()
    var payload by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reply by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Replaced on every edit and after each successful send. After a failed send the unchanged
    // text keeps the same id, so pressing send again reuses it.
    var clientId by remember { mutableStateOf(UUID.randomUUID().toString()) }
    val businessId = event.getString("business_id")
    val resourceKind = event.optString("resource_kind")
    val resourceId = event.optString("resource_id")
    // Example: kind "product" with id "p7" gives "products/p7", later called as
    // "businesses/b1/products/p7". Unknown kinds give an empty string and skip the network call.
    val endpoint = when (resourceKind) {
        "thread" -> "threads/$resourceId"
        "order" -> "orders/$resourceId"
        "product" -> "products/$resourceId"
        else -> ""
    }
    // Keyed on the event object, so a different event cancels this load and starts a new one. The
    // remembered payload and error are not cleared by that restart.
    LaunchedEffect(event) {
        try {
            val repository = model.repository
            // On these early returns both payload and error stay null, so the progress indicator
            // remains visible.
            val connection = repository.connection() ?: return@LaunchedEffect
            val resolved = repository.resolveNotification(
                connection.getString("session_id"),
                event.getString("id"),
            ) ?: return@LaunchedEffect
            // The notification must resolve to the same business before its resource is loaded.
            if (resolved.optString("business_id") != businessId) return@LaunchedEffect
            // An empty object still counts as loaded. That hides the progress bar and lets the
            // fallback branch show the event kind.
            payload = if (endpoint.isEmpty()) {
                JSONObject()
            } else {
                model.repository.call("businesses/$businessId/$endpoint")
            }
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation, such as the sheet leaving composition, is not shown
            // as an error.
            throw exception
        } catch (exception: Exception) {
            payload = null
            error = exception.message ?: "This update is no longer available."
            // Only status 401 is escalated to the model. Every other failure stays local to this
            // sheet.
            if (exception is ManagerFailure && exception.status == 401) model.fail(exception)
        }
    }
    ModalBottomSheet(dismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    when (resourceKind) {
                        "thread" -> "Business conversation"
                        "order" -> "Order update"
                        "product" -> "Showcase update"
                        else -> "Workspace update"
                    }, style = MaterialTheme.typography.titleLarge,
                )
                IconButton(dismiss) { closeIcon() }
            }
            // The indicator shows only while neither a payload nor an error has been set.
            if (payload == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Weight with fill = false lets the list shrink to its content, and the 480 dp cap
            // keeps the reply row below it on screen.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .heightIn(max = 480.dp),
                contentPadding = PaddingValues(vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // For other kinds, once a payload exists, the event kind is shown with dots and
                // underscores turned into spaces, e.g. "order.status_changed" becomes "order
                // status changed".
                when (resourceKind) {
                    "thread" -> {
                        // Nothing is listed until a payload loads. Messages are keyed by their
                        // numeric id.
                        items(payload?.objects("messages").orEmpty(), key = { it.optLong("id") }) { message ->
                            threadMessage(message)
                        }
                    }
                    "order" -> {
                        payload?.optJSONObject("order")?.let { order ->
                            item {
                                Text(
                                    order.optString("number"),
                                    style = MaterialTheme.typography.headlineSmall,
                                )
                                // Underscores become spaces, e.g. "awaiting_payment" reads
                                // "awaiting payment".
                                Text(order.optString("state").replace('_', ' '))
                                // The minor amount is always shifted two places whatever the
                                // currency: currency "TZS" with total_minor 125050 shows "TZS
                                // 1250.50".
                                Text(
                                    "${order.optString("currency")} ${
                                        BigDecimal.valueOf(
                                            order.optLong("total_minor"),
                                        ).movePointLeft(2).toPlainString()
                                    }",
                                )
                            }
                            items(order.objects("items")) { row -> orderItemRow(row) }
                            item {
                                Text(
                                    "Payment: ${order.optString("payment_state").replace('_', ' ')}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    "product" -> {
                        payload?.optJSONObject("product")?.let { product ->
                            item {
                                Text(product.optString("title"), style = MaterialTheme.typography.headlineSmall)
                                Text(product.optString("description"))
                                Text(product.optString("state"))
                            }
                        }
                    }
                    else -> payload?.let { _ ->
                        item { Text(event.optString("kind").replace('.', ' ').replace('_', ' ')) }
                    }
                }
            }
            // On this path a thread appears only when its business was not in the loaded list. The
            // composer still depends on the loaded thread reporting can_send as true.
            if (resourceKind == "thread" && payload?.optJSONObject("thread")?.optBoolean("can_send") == true) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .imePadding()
                        .padding(bottom = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The field is disabled while sending, so the text and its clientId cannot
                    // change during a send.
                    OutlinedTextField(
                        value = reply,
                        onValueChange = {
                            reply = it
                            clientId = UUID.randomUUID().toString()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !sending,
                        label = { Text("Reply") },
                        maxLines = 4,
                    )
                    // Enabled only for non-blank text with no send in flight, which blocks double
                    // submission from this button.
                    FilledIconButton({
                        scope.launch {
                            sending = true
                            error = null
                            try {
                                // The reply and clientId are read when the coroutine runs. On
                                // failure both are kept, so the user can retry the same message.
                                model.repository.send(businessId, resourceId, reply, clientId)
                                reply = ""
                                clientId = UUID.randomUUID().toString()
                                // The whole thread is reloaded to show the sent message. If only
                                // this reload fails, the reply has already been cleared and the
                                // error shows the reload failure.
                                payload = model.repository.call("businesses/$businessId/$endpoint")
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                error = exception.message ?: "The message could not be sent."
                                if (exception is ManagerFailure && exception.status == 401) model.fail(exception)
                            } finally {
                                // Runs on success, failure and cancellation alike, so the field
                                // and button are always re-enabled.
                                sending = false
                            }
                        }
                    }, enabled = reply.isNotBlank() && !sending) { sendIcon() }
                }
            }
        }
    }
}
