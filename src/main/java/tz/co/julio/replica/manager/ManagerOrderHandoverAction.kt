/*
 * Posts a handover request for one order and stores the returned JSON in codeState, raising
 * busyState for the duration of the call and putting any failure message into errorState.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState

import java.util.UUID
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal class ManagerOrderHandoverAction(private val model: ManagerModel, private val path: String, private val order: JSONObject, private val busyState: MutableState<Boolean>, private val codeState: MutableState<JSONObject>, private val errorState: MutableState<String?>) {
suspend fun invoke() {
    busyState.value = true
    try {
        codeState.value = model.repository.call("$path/handover", "POST", JSONObject().put("request_id", UUID.randomUUID().toString()).put("version", order.optLong("version")))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being shown as an
        // error.
        throw e
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        busyState.value = false
    }
}
}
