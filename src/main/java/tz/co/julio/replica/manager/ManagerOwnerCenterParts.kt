package tz.co.julio.replica.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Owner center loader: reads both /security and /health for the selected business.
internal suspend fun managerOwnerCenterLoad(model: ManagerModel, b: JSONObject, data: MutableState<JSONObject>, health: MutableState<JSONObject>, error: MutableState<String?>) {
    try {
        // If this call throws, health is never requested and both states keep their earlier
        // values.
        data.value = model.repository.call("businesses/${b.getString("id")}/security")
        // If only this call fails, data already holds the new security result while health stays
        // stale.
        health.value = model.repository.call("businesses/${b.getString("id")}/health")
        // The error is cleared only after both requests succeed.
        error.value = null
    } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message }
}

// Shows the load error with a retry that loads the owner center again.
@Composable internal fun LazyItemScope.managerOwnerCenterProblemItem(message: String, scope: CoroutineScope, model: ManagerModel, b: JSONObject, data: MutableState<JSONObject>, health: MutableState<JSONObject>, error: MutableState<String?>) {
    ManagerProblem(message) { scope.launch { managerOwnerCenterLoad(model, b, data, health, error) } }
}

// Closes the editor and reloads the owner center.
internal fun managerOwnerCenterEditConfirm(scope: CoroutineScope, editing: MutableState<Boolean>, model: ManagerModel, b: JSONObject, data: MutableState<JSONObject>, health: MutableState<JSONObject>, error: MutableState<String?>) {
    // The editor closes at once, before the reload finishes and whether or not it succeeds.
    editing.value = false
    scope.launch { managerOwnerCenterLoad(model, b, data, health, error) }
}
