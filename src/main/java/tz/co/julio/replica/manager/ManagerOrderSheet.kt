package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Loads the order at [path] ({order, actions}) into [data]; a failure keeps what was shown and sets [error]. */
internal suspend fun managerOrderFocusLoad(model: ManagerModel, path: String, busy: MutableState<Boolean>, data: MutableState<JSONObject>, cached: MutableState<Boolean>, error: MutableState<String?>) {
    busy.value = true
    try {
        val (response, isCached) = model.repository.cached(path)
        data.value = response; cached.value = isCached; error.value = null
    } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
}

/** Checks a packing line fully (or clears it), then reloads the order and tells the caller. */
internal class ManagerOrderToggleHandler(private val scope: CoroutineScope, private val model: ManagerModel, private val path: String, private val order: JSONObject, private val line: JSONObject, private val onChanged: () -> Unit, private val busy: MutableState<Boolean>, private val data: MutableState<JSONObject>, private val cached: MutableState<Boolean>, private val error: MutableState<String?>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        scope.launch {
            busy.value = true
            try {
                model.repository.call("$path/packing", "POST", JSONObject().put("request_id", UUID.randomUUID().toString()).put("version", order.optLong("version"))
                    .put("item_id", line.optString("id")).put("checked", if (checked) line.optInt("required") else 0))
            } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message; busy.value = false; return@launch }
            refreshOrderSheet(onChanged, model, path, busy, data, cached, error)
        }
    }
}

/** Moves the order (or its payment) to the action's state with the version the sheet shows. */
private suspend fun managerOrderAction(model: ManagerModel, path: String, order: JSONObject, action: JSONObject, error: MutableState<String?>): Boolean = try {
    model.repository.call("$path/state", "POST", JSONObject(action, arrayOf("state", "payment_state")).put("request_id", UUID.randomUUID().toString()).put("version", order.optLong("version")))
    true
} catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message; false }

/**
 * One order or booking: its card, the packing checklist, the actions its state allows, the secure
 * handover code and its scanner, the order document and, for a booking, rescheduling.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManagerOrderSheet(model: ManagerModel, b: JSONObject, id: String, onChanged: () -> Unit, dismiss: () -> Unit) {
    val business = b.getString("id"); val path = "businesses/$business/orders/$id"; val scope = rememberCoroutineScope()
    val data = remember(id) { mutableStateOf(JSONObject()) }; val busy = remember { mutableStateOf(false) }
    val cached = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf(JSONObject()) }; val scan = remember { mutableStateOf(false) }
    val rescheduling = remember { mutableStateOf<List<JSONObject>?>(null) }
    LaunchedEffect(path) { ManagerOrderLoadAction(model, path, busy, data, cached, error).invoke() }
    LaunchedEffect(path, model) { model.changes.collect(ManagerOrderSheetCollector(business, model, path, busy, data, cached, error)) }
    val order = data.value.optJSONObject("order"); 
    ModalBottomSheet({ if (!busy.value) dismiss() }) {
        LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(order?.let { "Order ${it.optString("number")}" } ?: "Order", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                    IconButton({ scope.launch { ManagerOrderLoadAction(model, path, busy, data, cached, error).invoke() } }, enabled = !busy.value, content = refreshOrdersIcon)
                    IconButton({ scan.value = true }, enabled = !cached.value && canManage(b, "orders.write"), content = scanHandoverCodeIcon)
                    IconButton(dismiss, content = closeOrderIcon)
                }
                ManagerSyncState(cached.value)
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            if (order == null) return@LazyColumn
            item { OutlinedCard(Modifier.fillMaxWidth()) { ManagerOrderCard(order) } }
            if (order.objects("packing").isNotEmpty()) item(content = packingChecklistItem)
            items(order.objects("packing"), key = { it.optString("id") }) { line ->
                ManagerPanel { ManagerOrderRowContent(line, scope, model, path, order, data, onChanged, b, busy, cached, error)(this) }
            }
            val writable = !cached.value && canManage(b, "orders.write")
            items(objects(data.value, "actions"), key = { "action-" + it.optString("label") }) { action ->
                OutlinedButton({ scope.launch { if (managerOrderAction(model, path, order, action, error)) refreshOrderSheet(onChanged, model, path, busy, data, cached, error) } }, Modifier.fillMaxWidth(), enabled = writable && !busy.value) { Text(action.optString("label")) }
            }
            if (order.optString("state") == "ready") item {
                Button({ scope.launch { ManagerOrderHandoverAction(model, path, order, busy, code, error).invoke() } }, Modifier.fillMaxWidth(), enabled = writable && !busy.value, content = createHandoverCodeLabel)
            }
            if (order.optBoolean("booking") && order.optString("state") !in setOf("completed", "cancelled")) item {
                OutlinedButton({ scope.launch { try { rescheduling.value = objects(model.repository.cached("businesses/$business/slots").first, "slots") } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } } }, Modifier.fillMaxWidth(), enabled = writable && !busy.value) { Text("Reschedule booking") }
            }
            item { ManagerSaveDocument(model, "order-${order.optString("number")}", managerOrderDocument(order)) }
        }
    }
    if (code.value.has("payload")) ManagerHandoverSheet(model, b, code.value) { code.value = JSONObject(); scope.launch { refreshOrderSheet(onChanged, model, path, busy, data, cached, error) } }
    if (scan.value) ManagerHandoverScanSheet(model, b, { scan.value = false; scope.launch { refreshOrderSheet(onChanged, model, path, busy, data, cached, error) } }) { scan.value = false }
    val slots = rescheduling.value; val current = data.value.optJSONObject("order")
    if (slots != null && current != null) {
        val zone = runCatching { ZoneId.of(b.optString("timezone")) }.getOrDefault(ZoneId.systemDefault())
        ManagerRescheduleSheet(model, b, current, slots, zone, { rescheduling.value = null; scope.launch { refreshOrderSheet(onChanged, model, path, busy, data, cached, error) } }) { rescheduling.value = null }
    }
}

/**
 * Slots whose starts_at fails to parse are treated as past and left out.
 */
@Composable internal fun ManagerRescheduleSheet(model: ManagerModel, b: JSONObject, order: JSONObject, slots: List<JSONObject>, zone: ZoneId, onSaved: () -> Unit, dismiss: () -> Unit) {
    // If the order's slot is missing from slots, old is null; optString never returns null, so no
    // product matches and the no-replacement dialog shows.
    val old = slots.firstOrNull { it.optString("id") == order.optString("booking_slot_id") }
    // Other active, future slots of the same product that still have capacity.
    val choices = slots.filter { it.optString("id") != old?.optString("id") && it.optString("product_id") == old?.optString("product_id") && it.optBoolean("active") && it.optInt("reserved") < it.optInt("capacity") && runCatching{managerInstant(it.optString("starts_at")).isAfter(Instant.now())}.getOrDefault(false) }
    // The body starts with customer_agreed false and the order's version (0 if absent). Choice
    // labels show start times in zone, whose id is named in the label.
    if (choices.isEmpty()) AlertDialog(dismiss, { TextButton(dismiss){Text("Close")} }, title = { Text("No replacement appointments") }, text = { Text("Create another active slot with remaining capacity for the same service, then return here.") })
    else ManagerFormSheet(model, "Reschedule ${order.optString("number")}", "businesses/${b.getString("id")}/orders/${order.getString("id")}/reschedule", JSONObject().put("version", order.optLong("version")).put("customer_agreed", false), listOf(ManagerField("slot_id", "New appointment · ${zone.id}", "choice", choices.map{it.getString("id") to managerBusinessDate(it.optString("starts_at"), zone)}), ManagerField("customer_agreed", "Customer agreed to this new time", "boolean"), ManagerField("note", "Agreement and reason", "longtext")), onSaved, dismiss)
}
