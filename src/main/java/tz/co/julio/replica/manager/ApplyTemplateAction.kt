/*
 * Callable that passes the template's "data" object to the apply callback, then sets the open
 * state to false.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ApplyTemplateAction(
    private val onApply: (JSONObject) -> Unit,
    private val template: JSONObject,
    private val openDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onApply(template.getJSONObject("data"))
        openDelegate.value = false
    }
}
