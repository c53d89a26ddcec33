package tz.co.julio.replica.manager

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps a stored value to the text the form edits. An optional key holding JSON null becomes "",
 * and a boolean becomes "true" only for "true" or "1". A labels array joins as "a, b", and any
 * other null becomes "" rather than "null".
 */
private fun formValue(defaults: JSONObject, f: ManagerField): String {
    if (f.optional && defaults.isNull(f.key)) return ""
    return when (f.type) {
        "boolean" -> (defaults.optString(f.key) in setOf("true", "1")).toString()
        "money" -> if (defaults.isNull(f.key)) "" else money(defaults.optLong(f.key))
        "labels" -> defaults.optJSONArray(f.key)?.let { array ->
            (0 until array.length()).joinToString(", ") { array.optString(it) }
        } ?: ""
        else -> defaults.opt(f.key)?.takeUnless { it == JSONObject.NULL }?.toString() ?: ""
    }
}

/**
 * The state and rules of one ManagerFormSheet: the values being edited against the loaded record
 * ([defaults]), field errors, the 409 refresh and 428 confirm flags, and the draft kept on this phone
 * while editing (restored with a conflict notice when the record moved on, cleared after a save).
 */
internal class ManagerFormSave(private val model: ManagerModel, val fields: List<ManagerField>, val defaults: JSONObject, val path: String) {
    val draftKey = "form:$path#${defaults.optString("id")}"
    /** The loaded values that "changed" is measured against. */
    val server = fields.associate { it.key to formValue(defaults, it) }
    val values = mutableStateMapOf<String, String>().apply { putAll(server) }
    val fieldErrors = mutableStateMapOf<String, String>()
    val busy = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
    val confirm = mutableStateOf(false)
    val refresh = mutableStateOf(false)
    val submitted = mutableStateOf(false)
    val conflict = mutableStateOf(false)
    val ready = mutableStateOf(false)
    val request = mutableStateOf(UUID.randomUUID().toString())

    fun change(f: ManagerField, v: String) = applyFieldChange(values, f, fieldErrors, request, v)

    /** base_version lets a restored draft detect that the record moved on; request_id is kept across restores. */
    fun snapshot(): JSONObject = JSONObject().put("values", JSONObject(values.toMap())).put("base_version", defaults.optLong("version")).put("request_id", request.value)

    /**
     * Restores only keys that are still form fields. ready is set even when restoring fails, so
     * autosave still starts and the server values stay editable.
     */
    suspend fun restore() {
        try {
            model.repository.draft(draftKey)?.takeIf { it.has("values") }?.let { draft ->
                val saved = draft.getJSONObject("values")
                fields.forEach { f -> if (saved.has(f.key)) values[f.key] = saved.optString(f.key) }
                // A draft taken from an older version than the one now loaded, and differing from
                // it, is flagged as a conflict.
                conflict.value = draft.optLong("base_version") != defaults.optLong("version") && fields.any { values[it.key] != server[it.key] }
                request.value = draft.optString("request_id").takeIf { it.isNotBlank() } ?: request.value
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = "The saved draft could not be restored. Current server values are still available." }
        ready.value = true
    }

    /** The request body: the loaded record with each field's value in its type; throws on a missing or malformed value. */
    fun body(): JSONObject {
        fieldErrors.clear()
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
        return body
    }

    /**
     * Sends the body as a durable write (queued in the outbox when the connection drops). A refusal
     * stays on the sheet: its field errors, 428 asks for ManagerConfirm, 409 for a refresh.
     */
    suspend fun save(onSaved: () -> Unit) {
        busy.value = true; error.value = null
        try {
            val body = body()
            model.repository.durable(path.removePrefix("businesses/").substringBefore('/'), path, "POST", body)
            // Submitted is set before the draft is emptied, so disposal cannot save the draft
            // again.
            submitted.value = true; model.repository.draft(draftKey, JSONObject()); onSaved()
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of showing as an error.
            throw e
        } catch (e: Exception) {
            error.value = e.message
            if (e is ManagerFailure) {
                // The refusal is shown here, so it does not also wait in Queued actions.
                model.repository.removePending(request.value)
                fieldErrors.putAll(e.fields)
                if (e.status == 428) confirm.value = true
                if (e.status == 409) refresh.value = true
            }
        } finally { busy.value = false }
    }
}
