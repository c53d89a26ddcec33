/*
 * Renders one order, given as a JSON object, as a padded card with four stacked rows: the order
 * number with a chevron, an item summary, two status chips, and the total with the creation date.
 * Only the number is read strictly; every other field falls back to a default when it is missing.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

import tz.co.julio.replica.PhIcons

@Composable
fun ManagerOrderCard(o: JSONObject) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // getString throws JSONException when "number" is absent, so an order without one
            // fails here rather than showing a blank header.
            Text(o.getString("number"), style = MaterialTheme.typography.titleMedium)
            Icon(PhIcons.regular.chevronRight, null, modifier = Modifier.size(18.dp), tint = managerMuted)
        }
        Text(
            o.objects("items").joinToString(" · ") { "${it.optString("title")} × ${it.optInt("quantity")}" },
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // An absent field passes an empty string, so both chips always render.
            ManagerStatus(o.optString("state"))
            ManagerStatus(o.optString("payment_state"))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // A missing total_minor becomes 0 before it is formatted by money.
            Text("TZS ${money(o.optLong("total_minor"))}", style = MaterialTheme.typography.titleSmall)
            Text(managerDate(o.optString("created_at")), color = managerMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}
