/*
 * Sends the editor's fields to the repository. It creates with POST on businesses when id is null,
 * and updates with PATCH on businesses/id otherwise. After a successful create it clears ready and
 * stores an empty draft under key, then calls onSaved. A failure sets error to the exception
 * message, and busy is reset in every case.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun saveBusiness(
    model: ManagerModel, id: String?, key: String, onSaved: () -> Unit,
    name: MutableState<String>, mode: MutableState<String>, category: MutableState<String>,
    description: MutableState<String>, location: MutableState<String>, email: MutableState<String>,
    request: MutableState<String>, b: JSONObject,
    ready: MutableState<Boolean>, error: MutableState<String?>, busy: MutableState<Boolean>
) {
    try {
        // businessEditorData trims every field except mode and request_id. It sends version 0 when
        // b has no version.
        model.repository.call(
            if (id == null) "businesses" else "businesses/$id",
            if (id == null) "POST" else "PATCH",
            businessEditorData(name, mode, category, description, location, email, request, b)
        )
        // A newly created business no longer needs its stored draft.
        if (id == null) { ready.value = false; model.repository.draft(key, JSONObject()) }
        // onSaved is skipped when the call throws. Coroutine cancellation is rethrown rather than
        // shown as an error.
        onSaved()
    } catch (cancelled: CancellationException) { throw cancelled }
    catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}

/** The business as the editor holds it: its fields, the request id and the version it was loaded at. */
internal fun businessEditorData(
    name: MutableState<String>, mode: MutableState<String>, category: MutableState<String>,
    description: MutableState<String>, location: MutableState<String>, email: MutableState<String>,
    request: MutableState<String>, b: JSONObject
): JSONObject = JSONObject().put("name", name.value.trim()).put("mode", mode.value).put("category", category.value.trim())
    .put("description", description.value.trim()).put("location", location.value.trim()).put("email", email.value.trim())
    .put("request_id", request.value).put("version", b.optLong("version"))
