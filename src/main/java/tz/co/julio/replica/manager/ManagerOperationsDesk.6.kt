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

