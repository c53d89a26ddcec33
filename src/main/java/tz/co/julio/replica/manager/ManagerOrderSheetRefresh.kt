/*
 * Reloads the order sheet at path into the shared busy, data, cached and error states, then calls
 * onChanged once that load returns.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshOrderSheet(
    onChanged: () -> Unit,
    model: ManagerModel,
    path: String,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject>,
    cached: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    managerOrderFocusLoad(model, path, busy, data, cached, error)
    onChanged()
}
