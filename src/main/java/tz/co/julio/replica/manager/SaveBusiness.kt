package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * A null id creates the business with POST, otherwise it is PATCHed; onSaved runs only when the
 * call succeeds.
 */
internal suspend fun saveBusiness(
    model: ManagerModel, id: String?, key: String, onSaved: () -> Unit,
    name: MutableState<String>, mode: MutableState<String>, category: MutableState<String>,
    description: MutableState<String>, location: MutableState<String>, email: MutableState<String>,
    request: MutableState<String>, b: JSONObject,
    ready: MutableState<Boolean>, error: MutableState<String?>, busy: MutableState<Boolean>
) {
    // Cancellation is rethrown before the general catch so a cancelled save is not shown as an
    // error; busy is cleared either way.
    try {
        model.repository.call(
            if (id == null) "businesses" else "businesses/$id",
            if (id == null) "POST" else "PATCH",
            businessEditorData(name, mode, category, description, location, email, request, b)
        )
        // A newly created business no longer needs its stored draft.
        if (id == null) { ready.value = false; model.repository.draft(key, JSONObject()) }
        onSaved()
    } catch (error: CancellationException) { throw error }
    catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}
