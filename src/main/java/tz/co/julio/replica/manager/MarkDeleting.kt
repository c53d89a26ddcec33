package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Click handler that records media as the item awaiting delete confirmation.
 */
internal class MarkDeleting(
    private val media: JSONObject,
    private val deleting: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        setDeleting(deleting, media)
    }
}

private fun setDeleting(deleting: MutableState<JSONObject?>, media: JSONObject) { deleting.value = media }
