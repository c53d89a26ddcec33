package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Other business values are ignored. Only an emission equal to business reloads the operations.
 */
private class BusinessChangeCollector(
    val busy: MutableState<Boolean>, val before: MutableState<String?>, val data: MutableState<JSONObject?>,
    val offline: MutableState<Boolean>, val rows: MutableState<List<JSONObject>>, val error: MutableState<String?>,
    val business: String, val path: String, val model: ManagerModel, val key: String
) : kotlinx.coroutines.flow.FlowCollector<String> { override suspend fun emit(value: String) { if (value==business) loadManagerOperations(path, model, key, busy, before, data, offline, rows, error) } }
