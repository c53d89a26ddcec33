/*
 * Click handler object: invoking it stores its slot in selected, then sets form to "slot" for the
 * caller to react to.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ManagerCalendarSlotSelect(
    private val slot: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val form: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        selected.value = slot
        form.value = "slot"
    }
}
