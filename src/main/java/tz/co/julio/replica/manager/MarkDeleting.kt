package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Click handler that records m as the item awaiting delete confirmation.
 */
internal class MarkDeleting(
    private val m: JSONObject,
    private val deleting: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        setDeleting(deleting, m)
    }
}

private fun setDeleting(deleting: MutableState<JSONObject?>, m: JSONObject) { deleting.value = m }
