package tz.co.julio.replica.manager

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

/** Another name for loadManagerCalendar. */
internal suspend fun managerCalendarLoad(model: ManagerModel, base: String, zone: ZoneId, b: JSONObject, day: MutableState<LocalDate>, data: MutableState<JSONObject>, cached: MutableState<Boolean>, products: MutableState<List<JSONObject>>, error: MutableState<String?>) =
    loadManagerCalendar(model, base, zone, b, day, data, cached, products, error)

/** Removes [closure] so its dates are open again, then reloads the day; a refused removal stays as the error. */
internal suspend fun removeCalendarClosure(model: ManagerModel, base: String, closure: JSONObject, zone: ZoneId, b: JSONObject, day: MutableState<LocalDate>, data: MutableState<JSONObject>, cached: MutableState<Boolean>, products: MutableState<List<JSONObject>>, error: MutableState<String?>) {
    try {
        model.repository.call("$base/calendar/closures/${closure.getString("id")}", "DELETE")
    } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message; return }
    loadManagerCalendar(model, base, zone, b, day, data, cached, products, error)
}

/** A quick action of the calendar: opens the form of [kind] on a blank record. */
@Composable internal fun ManagerCalendarAction(kind: String, label: String, selected: MutableState<JSONObject?>, form: MutableState<String?>, cached: MutableState<Boolean>) {
    val select = ManagerCalendarSlotSelect(JSONObject(), selected, form)
    OutlinedButton({ select(); form.value = kind }, enabled = !cached.value) { Text(label) }
}

@Composable internal fun SlotCard(slot: JSONObject, zone: ZoneId, b: JSONObject, selected: MutableState<JSONObject?>, form: MutableState<String?>, cached: MutableState<Boolean>) =
    ManagerPanel { ManagerCalendarSlotPanel(slot, zone, b, selected, form, cached) }

@Composable internal fun AppointmentCard(appointment: JSONObject, b: JSONObject, bookingDetails: MutableState<String?>, rescheduling: MutableState<JSONObject?>, cached: MutableState<Boolean>) =
    ManagerPanel { ManagerCalendarPanel(appointment, b, bookingDetails, rescheduling, cached) }

/** A closed period in the business's zone; removing it asks first. */
@Composable internal fun ClosureCard(closure: JSONObject, zone: ZoneId, b: JSONObject, removing: MutableState<JSONObject?>, cached: MutableState<Boolean>) = ManagerPanel {
    Text(closure.optString("reason"), style = MaterialTheme.typography.titleMedium)
    Text("Closed ${managerBusinessDate(closure.optString("starts_at"), zone)} — ${managerBusinessDate(closure.optString("ends_at"), zone)}", style = MaterialTheme.typography.bodyMedium)
    if (canManage(b, "orders.write")) TextButton({ removing.value = closure }, enabled = !cached.value) { Text("Remove closure") }
}

/** The day row's arrows (placeholder shapes of PhIcons). */
internal object Icons {
    val back: ImageVector get() = PhIcons.regular.chevronRight
    val forward: ImageVector get() = PhIcons.regular.chevronRight
}

internal enum class ManagerControlIconRole { SECONDARY }

/** Gives the icon of a role; every role draws the icon as it is. */
internal object ManagerControlIconLibrary {
    fun MinimalistIcon(icon: ImageVector, role: ManagerControlIconRole): ImageVector = icon
}

internal val replicaWhite = Color.White
