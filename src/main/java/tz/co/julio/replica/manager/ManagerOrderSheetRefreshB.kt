package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshOrderSheet(
    onChanged: () -> Unit,
    model: ManagerModel,
    business: String,
    id: String,
    order: MutableState<JSONObject>,
    actions: MutableState<List<JSONObject>>,
    cached: MutableState<Boolean>,
    error: MutableState<String>,
) {
    loadOrderSheet(model, business, id, order, actions, cached, error)
    // Called after loadOrderSheet returns, so listeners observe the reloaded order and actions.
    onChanged()
}
