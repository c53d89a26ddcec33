package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Reloads order id's sheet into the given states whenever the flow emits this business.
 */
private class ManagerOrderSheetCollector(
    private val business: String,
    private val model: ManagerModel,
    private val id: String,
    private val order: MutableState<JSONObject>,
    private val actions: MutableState<List<JSONObject>>,
    private val cached: MutableState<Boolean>,
    private val error: MutableState<String>,
) : FlowCollector<String> {
    // Reloads the order only when the change concerns this business.
    override suspend fun emit(value: String) {
        // The reload runs inside emit, so the upstream flow waits until it finishes.
        if (value == business) loadOrderSheet(model, business, id, order, actions, cached, error)
    }
}
