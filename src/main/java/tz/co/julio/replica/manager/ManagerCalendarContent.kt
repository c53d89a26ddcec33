/*
 * Builds the lazy-list rows for one day of a booking calendar from a JSON snapshot held in shared
 * state. The day in dayDelegate selects which slots appear, and appointments are kept only when
 * their booking_slot_id names one of those slots, so appointments follow their slot's day. Quick
 * actions appear only for a holder of orders.write, and a problem row comes before the lists
 * whenever errorDelegate holds a message.
 */
package tz.co.julio.replica.manager

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

// Content of the booking calendar list: heading, day item, quick actions, and the
// selected day's appointments, slots and closures.
internal fun LazyListScope.managerCalendarContent(
    b: JSONObject,
    zone: ZoneId,
    cachedDelegate: MutableState<Boolean>,
    context: Context,
    dayDelegate: MutableState<LocalDate>,
    selectedDelegate: MutableState<JSONObject?>,
    formDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
    scope: CoroutineScope,
    model: ManagerModel,
    base: String,
    dataDelegate: MutableState<JSONObject>,
    productsDelegate: MutableState<List<JSONObject>>,
    bookingDetailsDelegate: MutableState<String?>,
    appointmentDelegate: MutableState<JSONObject?>,
    closureDelegate: MutableState<JSONObject?>,
) {
    item {
        ManagerHeading("Booking calendar", "A considered schedule for your customers", PhIcons.regular.event)
        ManagerSyncState(cachedDelegate.value)
        Text(zone.id, color = ManagerMuted, style = MaterialTheme.typography.labelSmall)
    }
    item {
        ManagerCalendarDayRow(context, dayDelegate)
    }
    // The action row is added only when canManage grants "orders.write" for b.
    if (canManage(b, "orders.write")) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair gives the form kind handed to ManagerCalendarAction and the label
                // shown for it.
                items(listOf("slot" to "Add availability", "policy" to "Buffers", "closure" to "Close time")) { (kind, label) ->
                    ManagerCalendarAction(kind, label, selectedDelegate, formDelegate, cachedDelegate)
                }
            }
        }
    }
    // The message is read once, so the null check and the problem row use the same value.
    val error = errorDelegate.value
    if (error != null) {
        item {
            ManagerCalendarProblemItem(error, scope, model, base, zone, b, dayDelegate, dataDelegate, cachedDelegate, productsDelegate, errorDelegate)
        }
    }
    // Slots whose start cannot be parsed fall back to a date-prefix match.
    val allSlots = dataDelegate.value.objects("slots").filter { slot ->
        runCatching {
            // The instant is converted in the calendar's zone, so a slot at 22:30 UTC falls on the
            // following day in a zone three hours ahead of UTC.
            managerInstant(slot.getString("starts_at")).atZone(zone).toLocalDate() == dayDelegate.value
        }.getOrElse {
            slot.optString("starts_at").startsWith(dayDelegate.value.toString())
        }
    }
    val slotIds = allSlots.map { it.getString("id") }.toSet()
    item {
        ManagerSection("Appointments and blocked time")
    }
    // The "appointment:" prefix keeps these keys apart from the bare slot ids used below, since
    // keys must be unique across the whole list; appointments whose slot is not on the selected
    // day are dropped.
    items(dataDelegate.value.objects("appointments").filter { it.optString("booking_slot_id") in slotIds }, { "appointment:" + it.getString("id") }) { appointment ->
        AppointmentCard(appointment, b, bookingDetailsDelegate, appointmentDelegate, cachedDelegate)
    }
    item {
        ManagerSection("Availability")
    }
    // Slot ids serve as keys unchanged, so two slots with the same id on one day would clash.
    items(allSlots, { it.getString("id") }) { slot ->
        SlotCard(slot, zone, b, selectedDelegate, formDelegate, cachedDelegate)
    }
    if (allSlots.isEmpty()) {
        item {
            ManagerEmptyState("No availability on this day. Create a weekly rule or a dated slot before parallel booking opens.")
        }
    }
    // Closures are not filtered by day, so every closure in the data is listed whatever day is
    // selected.
    items(dataDelegate.value.objects("closures"), { "closure:" + it.getString("id") }) { closure ->
        ClosureCard(closure, zone, b, closureDelegate, cachedDelegate)
    }
}
