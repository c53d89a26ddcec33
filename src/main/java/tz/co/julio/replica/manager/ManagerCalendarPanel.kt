/*
 * Draws one appointment entry in a column: its number, item titles joined by " · ", a status line
 * and action buttons. The buttons open nothing themselves; they write into MutableState holders
 * owned by the caller, which reacts to the change (the id into bookingDetails, the whole object
 * into rescheduling).
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
internal fun ColumnScope.ManagerCalendarPanel(
    appointment: JSONObject,
    b: JSONObject,
    bookingDetails: MutableState<String?>,
    rescheduling: MutableState<JSONObject?>,
    cached: MutableState<Boolean>
) {
    // getString throws if "number" is absent, while the optString reads below fall back to an
    // empty string.
    Text(appointment.getString("number"), style = MaterialTheme.typography.titleMedium)
    Text(
        appointment.objects("items").joinToString(" · ") { it.optString("title") },
        style = MaterialTheme.typography.bodyMedium)
    ManagerStatus(appointment.optString("state"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TextButton(
            onClick = { bookingDetails.value = appointment.getString("id") }) { Text("Details") }
        if (b.canManage("orders.write")) {
            // Enabled only when cached is false and the state is confirmed, preparing or ready; a
            // missing state reads as empty and disables it.
            TextButton(
                onClick = { rescheduling.value = appointment },
                enabled =
                    !cached.value &&
                        (appointment.optString("state") in listOf("confirmed", "preparing", "ready"))) {
                    Text("Appointment")
                }
        }
    }
}
