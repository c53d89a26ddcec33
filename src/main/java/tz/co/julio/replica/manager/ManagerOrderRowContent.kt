/*
 * Draws one order line as a row with a checkbox beside its title and a "checked / required" count.
 * The checkbox shows the line as done when the two counts match and hands toggles to
 * ManagerOrderToggleHandler, which shares the busy, data, cached and error states and the
 * onChanged callback.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class ManagerOrderRowContent(private val line: JSONObject, private val scope: CoroutineScope, private val model: ManagerModel, private val path: String, private val order: JSONObject, private val dataState: MutableState<JSONObject>, private val onChanged: () -> Unit, private val business: JSONObject, private val busyState: MutableState<Boolean>, private val cachedState: MutableState<Boolean>, private val errorState: MutableState<String?>) {
@Composable
operator fun invoke(panel: ColumnScope) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // optInt yields 0 for a missing key, so a line with neither count reads as checked (0 ==
        // 0), while a line at 2 of 3 reads as unchecked.
        val checked = this@ManagerOrderRowContent.line.optInt("checked") == this@ManagerOrderRowContent.line.optInt(
            "required"
        )
        // Toggling is enabled only when the data is not cached, no request is running, canManage
        // accepts orders.write for the business, and the order state is preparing or ready.
        Checkbox(
            checked = checked,
            onCheckedChange = ManagerOrderToggleHandler(scope, model, path, order, line, onChanged, busyState, dataState, cachedState, errorState),
            enabled = !cachedState.value && !busyState.value && canManage(business, "orders.write") && order.optString(
                "state"
            ) in listOf("preparing", "ready")
        )
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(
                line.optString("title"),
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                "${this@ManagerOrderRowContent.line.optInt("checked")} / ${this@ManagerOrderRowContent.line.optInt("required")} checked",
                color = managerMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
}
