package tz.co.julio.replica.manager

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Closes the open closure dialog, then reloads the calendar day in the background.
private fun managerCalendarDayLoad(scope: CoroutineScope, closure: MutableState<JSONObject?>, model: ManagerModel, base: String, c: JSONObject, zone: ZoneId, b: JSONObject, day: MutableState<*>, data: MutableState<*>, cached: MutableState<*>, products: MutableState<*>, error: MutableState<*>) {
    // Cleared before launching, so the dialog closes at once instead of after the reload.
    closure.value = null
    scope.launch { managerCalendarLoad(model, base, c, zone, b, day, data, cached, products, error) }
}

/**
 * Slots whose starts_at fails to parse are treated as past and left out.
 */
@Composable private fun ManagerRescheduleSheet(model: ManagerModel, b: JSONObject, order: JSONObject, slots: List<JSONObject>, zone: ZoneId, onSaved: () -> Unit, dismiss: () -> Unit) {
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
