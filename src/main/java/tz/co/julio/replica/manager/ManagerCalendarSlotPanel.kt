/*
 * Draws one calendar slot inside an existing column: a header with the title and a status badge,
 * the start and end times formatted in the given zone, and a reserved-to-capacity count. For
 * permitted users it adds a Book button. Its only outputs are writes to the caller's hoisted
 * state: the button puts the slot into selected and sets form to "slot". It reads cached to decide
 * whether that button is enabled.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.ZoneId
import org.json.JSONObject

@Composable
fun ColumnScope.ManagerCalendarSlotPanel(
    slot: JSONObject,
    zone: ZoneId,
    business: JSONObject?,
    selected: MutableState<JSONObject?>,
    form: MutableState<String?>,
    cached: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(slot.optString("title"), style = MaterialTheme.typography.titleMedium)
        ManagerStatus(
            when {
                // The order of cases matters: an inactive slot shows "closed" even when it is
                // full. Missing keys default to false and 0, so a slot without "active" reads
                // closed. An active slot with no counts reads full, because 0 >= 0.
                !slot.optBoolean("active") -> "closed"
                // Example: reserved 5 with capacity 5 gives "full", and reserved 3 with capacity 5
                // gives "available".
                slot.optInt("reserved") >= slot.optInt("capacity") -> "full"
                else -> "available"
            },
        )
    }
    Text(
        "${managerBusinessDate(slot.optString("starts_at"), zone)} — ${managerBusinessDate(slot.optString("ends_at"), zone)}",
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        "${slot.optInt("reserved")} reserved / ${slot.optInt("capacity")} capacity",
        style = MaterialTheme.typography.bodySmall,
        color = managerMuted,
    )
    // Booking is only offered to users allowed to write orders, and disabled while showing cached data
    if (canManage(business, "orders.write")) {
        // One click sets both pieces of shared state, so the caller sees the "slot" form together
        // with this slot as the selection.
        TextButton(
            onClick = {
                selected.value = slot
                form.value = "slot"
            },
            enabled = !cached.value,
        ) {
            Text("Book")
        }
    }
}
