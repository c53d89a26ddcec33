package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

internal class ReplaceTemplateAction(
    private val scope: CoroutineScope,
    private val model: ManagerModel,
    private val key: String,
    private val templatesDelegate: MutableState<List<JSONObject>>,
    private val t: JSONObject
) : () -> Unit {
    override fun invoke() {
        // Runs asynchronously, so invoke returns before the list changes or is saved.
        scope.launch {
            // Drop the template with this name and persist the remaining list
            val saved = templatesDelegate.value.filter { it.optString("name") != t.optString("name") }
            templatesDelegate.value = saved
            // The whole remaining list overwrites what is stored under key.
            model.repository.draft(key, JSONObject().put("templates", JSONArray(templatesDelegate.value)))
        }
    }
}
