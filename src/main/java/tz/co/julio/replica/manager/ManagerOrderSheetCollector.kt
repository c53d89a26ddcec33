package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Reloads the order sheet at path into the given states whenever the flow emits this business.
 */
internal class ManagerOrderSheetCollector(
    private val business: String,
    private val model: ManagerModel,
    private val path: String,
    private val busy: MutableState<Boolean>,
    private val data: MutableState<JSONObject>,
    private val cached: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : FlowCollector<String> {
    // Reloads the order only when the change concerns this business.
    override suspend fun emit(value: String) {
        // The reload runs inside emit, so the upstream flow waits until it finishes.
        if (value == business) managerOrderFocusLoad(model, path, busy, data, cached, error)
    }
}
