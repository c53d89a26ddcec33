package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import tz.co.julio.replica.PhIcons
import java.util.UUID
import java.util.concurrent.CancellationException

/** One business conversation: its messages and, where the role may send, a reply sent with its client id. */
@Composable
fun ManagerThreadSheet(model: ManagerModel, b: JSONObject, id: String, dismiss: () -> Unit) {
    val business = b.getString("id"); val path = "businesses/$business/threads/$id"; val scope = rememberCoroutineScope()
    val data = remember(id) { mutableStateOf(JSONObject()) }; val error = remember { mutableStateOf<String?>(null) }
    val reply = remember { mutableStateOf("") }; val sending = remember { mutableStateOf(false) }
    // Kept across failed sends so a retry of the same text is not sent twice.
    val clientId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    suspend fun load() = try { data.value = model.repository.call(path) } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message }
    LaunchedEffect(path) { load() }
    ModalBottomSheet(dismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(data.value.optJSONObject("thread")?.optString("name") ?: "Conversation", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(dismiss) { closeIcon() }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn(Modifier.weight(1f, fill = false), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(data.value.objects("messages"), key = { it.optLong("id") }) { threadMessage(it) }
            }
            if (data.value.optJSONObject("thread")?.optBoolean("can_send") == true) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(reply.value, { reply.value = it; clientId.value = UUID.randomUUID().toString() }, Modifier.weight(1f), enabled = !sending.value, label = { Text("Reply") }, maxLines = 4)
                FilledIconButton({
                    scope.launch {
                        sending.value = true; error.value = null
                        try {
                            model.repository.send(business, id, reply.value, clientId.value)
                            reply.value = ""; clientId.value = UUID.randomUUID().toString(); load()
                        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { sending.value = false }
                    }
                }, enabled = reply.value.isNotBlank() && !sending.value) { sendIcon() }
            }
        }
    }
}

/** One message of a thread: who sent it (the customer or the business) and its text. */
@Composable
internal fun threadMessage(message: JSONObject) = Column(Modifier.fillMaxWidth(), horizontalAlignment = if (message.optString("side") == "staff") Alignment.End else Alignment.Start) {
    Text(message.optString("sender_name"), style = MaterialTheme.typography.labelSmall, color = managerMuted)
    Text(message.optString("body"))
}

/** One line of an order: quantity, title and line total in minor units. */
@Composable
internal fun orderItemRow(row: JSONObject) = Row(Modifier.fillMaxWidth()) {
    Text("${row.optInt("quantity", 1)} × ${row.optString("title")}", Modifier.weight(1f))
    Text(money(row.optLong("subtotal_minor")))
}

@Composable internal fun closeIcon() = Icon(PhIcons.regular.close, "Close")

@Composable internal fun sendIcon() = Icon(Icons.Filled.Send, "Send")
