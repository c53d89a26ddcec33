package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

private class ManagerFormSave(
    private val model: ManagerModel,
    val fieldErrors: SnapshotStateMap<String, String>, val fields: List<ManagerField>, val defaults: JSONObject,
    val path: String, val method: String, val draftKey: String, val extra: ((JSONObject) -> JSONObject)?,
    val onSaved: () -> Unit, val busy: MutableState<Boolean>, val error: MutableState<String?>,
    val confirm: MutableState<Boolean>, val refresh: MutableState<Boolean>, val submitted: MutableState<Boolean>,
    val request: MutableState<String>, val values: SnapshotStateMap<String, String>,
) {
    suspend fun save() {
        // Field errors from the previous attempt are cleared so only this attempt's problems stay
        // highlighted. The finally block always resets busy.
        busy.value = true; error.value = null; fieldErrors.clear()
        try {
            // Boolean and labels fields skip the required check because blank is valid for them:
            // it means false or an empty list.
            fields.filter { !it.optional && it.type !in listOf("boolean","labels") && values[it.key].orEmpty().isBlank() }
                .forEach { fieldErrors[it.key] = "This field is required." }
            if (fieldErrors.isNotEmpty()) throw IllegalArgumentException("Complete the highlighted fields.")
            // A copy goes through toString, so the put calls never change the shared defaults.
            val body = JSONObject(defaults.toString()).put("request_id", request.value)
            fields.forEach { field ->
                val raw = values[field.key].orEmpty().trim()
                try { when {
                    field.optional && raw.isBlank() -> body.put(field.key, JSONObject.NULL)
                    field.type == "money" -> body.put(field.key, minor(raw))
                    field.type == "integer" || field.type == "user" -> body.put(field.key, managerWhole(raw))
                    field.type == "boolean" -> body.put(field.key, raw=="true")
                    // For example, "a, b,,a" becomes ["a","b"].
                    field.type == "labels" -> body.put(field.key, JSONArray(raw.split(',').map(String::trim).filter(String::isNotBlank).distinct()))
                    else -> body.put(field.key, raw)
                } } catch (e: IllegalArgumentException) {
                    // Stops at the first bad field and prefixes its label so the banner names it.
                    fieldErrors[field.key] = e.message ?: "Check this field."; throw IllegalArgumentException("${field.label}: ${fieldErrors[field.key]}")
                }
            }
            model.repository.call(path, method, extra?.invoke(body) ?: body)
            // Submitted is set before the draft is emptied, so disposal cannot save the draft
            // again.
            submitted.value = true; model.repository.draft(draftKey, JSONObject()); onSaved()
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of showing as an error.
            throw e
        } catch (e: Exception) {
            error.value = e.message
            if (e is ManagerFailure) {
                fieldErrors.putAll(e.fields)
                if (e.status == 428) confirm.value = true
                if (e.status == 409) refresh.value = true
            }
        } finally { busy.value = false }
    }
}
