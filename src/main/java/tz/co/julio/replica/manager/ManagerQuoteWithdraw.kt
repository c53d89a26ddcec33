/*
 * Withdraws an existing quotation with a POST carrying a fresh request id on every call. It runs
 * onSaved on success and copies any failure message into error.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

internal suspend fun withdrawQuote(model: ManagerModel, b: JSONObject, original: JSONObject, onSaved: () -> Unit, error: MutableState<String?>) {
    try {
        model.repository.call("businesses/${b.getString("id")}/quotations/${original.getString("id")}/withdraw", "POST", JSONObject().put("request_id", UUID.randomUUID().toString()))
        onSaved()
    } catch (caught: Exception) {
        error.value = caught.message
    }
}
