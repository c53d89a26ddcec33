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
    // onChanged runs only after the reload returns, so callers see refreshed state.
    onChanged()
}
