package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Header actions of the operations screen: reload the list, and open an empty form
// for modules whose records can be created by a user with the given permission.
@Composable
private fun RowScope.managerHeadingActions(scope: CoroutineScope, path: String, model: ManagerModel, data: MutableState<JSONObject>, rows: MutableState<List<JSONObject>>, key: String, module: String, b: JSONObject, permission: String, create: MutableState<Boolean>, busy: MutableState<Boolean>, before: MutableState<String>, offline: MutableState<Boolean>, error: MutableState<String>, selected: MutableState<JSONObject?>) {
    IconButton(onClick = { scope.launch { managerOperationsScreenLoad(path, model, key, busy, before, data, offline, rows, error) } }) { Icon(Icons.Default.Refresh, "Refresh") }
    // Only these six modules offer a create button, and only when canManage passes for this
    // permission. Clearing selected before setting create makes the form open empty instead of on
    // the last chosen record.
    if (module in setOf("collections", "followups", "slots", "quotations", "payments", "quick-replies") && canManage(b, permission)) FilledIconButton(onClick = {
        selected.value = null
        create.value = true
    }) { Icon(Icons.Default.Add, "New") }
}

// Closes the form after a save and reloads the list.
private fun managerOperationsSaved(scope: CoroutineScope, create: MutableState<Boolean>, selected: MutableState<JSONObject?>, path: String, model: ManagerModel, key: String, busy: MutableState<Boolean>, before: MutableState<String>, data: MutableState<JSONObject>, offline: MutableState<Boolean>, rows: MutableState<List<JSONObject>>, error: MutableState<String>) {
    // Both flags are cleared so the form closes whether it was creating or editing.
    create.value = false
    selected.value = null
    // The list is reloaded so the saved record appears in it.
    scope.launch { managerOperationsScreenLoad(path, model, key, busy, before, data, offline, rows, error) }
}
