/*
 * Builds the manager calendar's day navigation row and error item, plus helpers that reload the
 * calendar. The date picker and the previous and next buttons only write the shared day state. The
 * error item and all three helpers launch loadManagerCalendar in the caller's scope, passing the
 * same state holders for day, data, cached, products and error. The two close helpers clear their
 * own state before starting the load.
 */
package tz.co.julio.replica.manager

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Day navigation row of the calendar list: previous day, date picker and next day.
@Composable
internal fun LazyItemScope.ManagerCalendarDayRow(context: Context, day: MutableState<LocalDate>) {
    // SpaceBetween pins the back and forward buttons to the edges and leaves the date button
    // centred between them.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // minusDays rolls across month and year boundaries, so the first of a month steps back to
        // the last day of the month before.
        IconButton(onClick = { day.value = day.value.minusDays(1) }) {
            // The null contentDescription leaves these arrow icons without an accessibility label.
            Icon(ManagerControlIconLibrary.MinimalistIcon(Icons.back, ManagerControlIconRole.SECONDARY), contentDescription = null, tint = replicaWhite)
        }
        // A new dialog is built on each tap and opens on the current day, and the day state
        // changes only when the user confirms a date.
        TextButton(onClick = {
            // DatePickerDialog months are zero based, LocalDate months start at one.
            DatePickerDialog(
                context,
                { _, year, month, date -> day.value = LocalDate.of(year, month + 1, date) },
                day.value.year,
                day.value.monthValue - 1,
                day.value.dayOfMonth
            ).show()
        }) { Text(day.value.toString(), style = MaterialTheme.typography.titleLarge) }
        // plusDays rolls over the same way, so the last day of a month moves to the first of the
        // next.
        IconButton(onClick = { day.value = day.value.plusDays(1) }) {
            Icon(ManagerControlIconLibrary.MinimalistIcon(Icons.forward, ManagerControlIconRole.SECONDARY), contentDescription = null, tint = replicaWhite)
        }
    }
}

// Error entry of the calendar list; retrying reloads the selected day.
@Composable
internal fun LazyItemScope.ManagerCalendarProblemItem(
    message: String,
    scope: CoroutineScope,
    model: ManagerModel,
    base: String,
    zone: ZoneId,
    business: JSONObject,
    day: MutableState<LocalDate>,
    data: MutableState<JSONObject>,
    cached: MutableState<Boolean>,
    products: MutableState<List<JSONObject>>,
    error: MutableState<String?>
) {
    // A retry passes the same state holders, so the load's results and any new error land back in
    // this list's state.
    ManagerProblem(message) {
        scope.launch {
            loadManagerCalendar(model, base, zone, business, day, data, cached, products, error)
        }
    }
}

// Closes the appointment detail and reloads the calendar.
internal fun closeAppointmentAndReload(
    scope: CoroutineScope,
    appointment: MutableState<JSONObject?>,
    model: ManagerModel,
    base: String,
    zone: ZoneId,
    business: JSONObject,
    day: MutableState<LocalDate>,
    data: MutableState<JSONObject>,
    cached: MutableState<Boolean>,
    products: MutableState<List<JSONObject>>,
    error: MutableState<String?>
) {
    // Clearing the appointment first hides the detail at once, because the launched load finishes
    // later.
    appointment.value = null
    scope.launch {
        loadManagerCalendar(model, base, zone, business, day, data, cached, products, error)
    }
}

/**
 * Reloads with the same arguments as the close helpers but leaves any open detail or form as it
 * is.
 */
internal fun reloadManagerCalendar(
    scope: CoroutineScope,
    model: ManagerModel,
    base: String,
    zone: ZoneId,
    business: JSONObject,
    day: MutableState<LocalDate>,
    data: MutableState<JSONObject>,
    cached: MutableState<Boolean>,
    products: MutableState<List<JSONObject>>,
    error: MutableState<String?>
) {
    // launch returns at once, and the load is cancelled if the scope is cancelled.
    scope.launch {
        loadManagerCalendar(model, base, zone, business, day, data, cached, products, error)
    }
}

// Closes the open form and reloads the calendar.
internal fun closeFormAndReload(
    scope: CoroutineScope,
    form: MutableState<String?>,
    model: ManagerModel,
    base: String,
    zone: ZoneId,
    business: JSONObject,
    day: MutableState<LocalDate>,
    data: MutableState<JSONObject>,
    cached: MutableState<Boolean>,
    products: MutableState<List<JSONObject>>,
    error: MutableState<String?>
) {
    // Setting the form state to null marks that no form is open before the reload starts.
    form.value = null
    scope.launch {
        loadManagerCalendar(model, base, zone, business, day, data, cached, products, error)
    }
}
