/*
 * Callable that, in a launched coroutine, removes templates sharing this template's "name" from
 * the shared list state and saves the rest under key as "templates".
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

internal class DeleteTemplateAction(
    private val scope: CoroutineScope,
    private val model: ManagerModel,
    private val key: String,
    private val templatesDelegate: MutableState<List<JSONObject>>,
    private val template: JSONObject
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Drop the template with this name and persist the remaining list
            templatesDelegate.value = templatesDelegate.value.filter { it.optString("name") != template.optString("name") }
            model.repository.draft(key, JSONObject().put("templates", JSONArray(templatesDelegate.value)))
        }
    }
}
