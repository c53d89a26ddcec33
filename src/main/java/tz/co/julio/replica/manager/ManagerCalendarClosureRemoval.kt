/*
 * Hides the closure dialog and starts the removal in a coroutine, so the caller returns at once
 * while removeCalendarClosure gets the shared day, data, cache, product and error states.
 */
package tz.co.julio.replica.manager

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Closes the open closure dialog, then removes the closure and reloads the calendar day in the background.
internal fun removeClosureAndReload(scope: CoroutineScope, closureAction: MutableState<JSONObject?>, model: ManagerModel, base: String, closure: JSONObject, zone: ZoneId, b: JSONObject, day: MutableState<LocalDate>, data: MutableState<JSONObject>, cached: MutableState<Boolean>, products: MutableState<List<JSONObject>>, error: MutableState<String?>) {
    // Clearing this first closes the dialog before the removal begins, whatever the outcome.
    closureAction.value = null
    // launch returns immediately, and the error state is passed along rather than handled here.
    scope.launch { removeCalendarClosure(model, base, closure, zone, b, day, data, cached, products, error) }
}

