/*
 * Shows one business's calendar for a selected day and drives the dialogs opened from it. A
 * handful of remembered states hold the loaded day data, the product list, the cache flag, an
 * error and one nullable value per sheet. Reloading is keyed on the business id and the selected
 * date. The list content and the sheet callbacks set those sheet values. Each non-null value shows
 * its sheet, and saving usually closes the sheet and reloads the day.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId

// Calendar desk: loads availability and bookings for the selected day, lays out the list,
// and shows the reschedule, booking, form and closure sheets opened from it.
@Composable
fun ManagerCalendar(model: ManagerModel, b: JSONObject) {
    // getString throws if the business has no "id", while the effect key below reads it with
    // optString.
    val base = "businesses/${b.getString("id")}"
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An absent or unparsable zone makes ZoneId.of throw, so runCatching falls back to the device
    // zone.
    val zone = runCatching { ZoneId.of(b.optString("timezone")) }.getOrDefault(ZoneId.systemDefault())
    // "Today" is taken in the business zone, so a device in another zone still opens on the
    // business's current day.
    val selectedDate = remember { mutableStateOf(LocalDate.now(zone)) }
    val data = remember { mutableStateOf(JSONObject()) }
    val products = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val cached = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val formKind = remember { mutableStateOf<String?>(null) }
    val editingSlot = remember { mutableStateOf<JSONObject?>(null) }
    val closureAction = remember { mutableStateOf<JSONObject?>(null) }
    val rescheduling = remember { mutableStateOf<JSONObject?>(null) }
    val managingBooking = remember { mutableStateOf<String?>(null) }
    // Changing the date or the business cancels the running load and starts a new one for the new
    // keys.
    LaunchedEffect(b.optString("id"), selectedDate.value) { managerCalendarLoad(model, base, zone, b, selectedDate, data, cached, products, error) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        managerCalendarContent(b, zone, cached, context, selectedDate, editingSlot, formKind, error, scope, model, base, data, products, managingBooking, rescheduling, closureAction)
    }
    // The reschedule sheet is offered only the slots already loaded for the selected day.
    rescheduling.value?.let { appointment ->
        ManagerRescheduleSheet(model, b, appointment, objects(data.value, "slots"), zone, {
            closeAppointmentAndReload(scope, rescheduling, model, base, zone, b, selectedDate, data, cached, products, error)
        }) { rescheduling.value = null }
    }
    // Closing the booking sheet clears only the booking id. Reloading happens through the separate
    // change callback.
    managingBooking.value?.let { bookingId ->
        ManagerOrderSheet(model, b, bookingId, {
            reloadManagerCalendar(scope, model, base, zone, b, selectedDate, data, cached, products, error)
        }) { managingBooking.value = null }
    }
    // formKind decides which form is open, and null hides it. The "slot" kind reads editingSlot,
    // which stays set after the form is dismissed here.
    formKind.value?.let { kind ->
        val current = editingSlot.value ?: JSONObject()
        val policy = data.value.optJSONObject("policy") ?: JSONObject()
        val staff = objects(data.value, "staff")
        // Any kind other than "policy" or "closure", including "slot", saves to the slots path.
        val path = when (kind) {
            "policy" -> "$base/calendar/policy"
            "closure" -> "$base/calendar/closures"
            else -> "$base/slots"
        }
        // The slot is copied through its JSON text so that filling in defaults leaves
        // editingSlot's object untouched. For example, a new empty slot starts with capacity 1 and
        // active true, while a closure starts blank.
        val initialForm = when (kind) {
            "policy" -> policy
            "slot" -> JSONObject(current.toString()).apply {
                if (!has("capacity")) put("capacity", 1)
                if (!has("active")) put("active", true)
            }
            else -> JSONObject()
        }
        val fields = when (kind) {
            "policy" -> listOf(
                ManagerField("buffer_minutes", "Preparation buffer · minutes", "integer"))
            "closure" -> listOf(
                ManagerField("starts_at", "Closure starts", "datetime"),
                ManagerField("ends_at", "Closure ends", "datetime"),
                ManagerField("reason", "Reason"))
            else -> {
                // Only products whose kind is "service" or "event" can be picked, and each appears
                // as an id-to-title pair.
                val services = products.value.filter { it.optString("kind") in listOf("service", "event") }
                listOf(
                    ManagerField("product_id", "Service or event", "choice", services.map { it.getString("id") to it.getString("title") }),
                    ManagerField("staff_id", "Teammate · optional", "user", staff.map { it.optString("id") to it.optString("name") }, true),
                    ManagerField("starts_at", "Starts", "datetime"),
                    ManagerField("ends_at", "Ends", "datetime"),
                    ManagerField("capacity", "Capacity", "integer"),
                    ManagerField("active", "Accept bookings", "boolean"))
            }
        }
        val title = when (kind) {
            "policy" -> "Preparation time"
            "closure" -> "Business closure"
            else -> "Appointment availability"
        }
        // Saving closes the form and reloads the day. Dismissing only clears formKind.
        ManagerFormSheet(model, title, path, initialForm, fields,
            { closeFormAndReload(scope, formKind, model, base, zone, b, selectedDate, data, cached, products, error) },
            { formKind.value = null })
    }
    // Removing a closure needs confirmation. Either button clears closureAction, and Remove also
    // reloads the day.
    closureAction.value?.let { closure ->
        AlertDialog(onDismissRequest = { closureAction.value = null },
            confirmButton = { TextButton({ removeClosureAndReload(scope, closureAction, model, base, closure, zone, b, selectedDate, data, cached, products, error) }) { Text("Remove") } },
            dismissButton = { TextButton({ closureAction.value = null }) { Text("Close") } },
            title = { Text("Dates are open again?") }, text = { Text("This closure will no longer block appointments in the sequence.") })
    }
}
