/*
 * Sends a DELETE for one media record and then calls load with the same states. Any exception,
 * including one from load, goes into error.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun deleteMedia(
    model: ManagerModel,
    businessId: String,
    media: JSONObject,
    deleting: MutableState<JSONObject?>,
    data: MutableState<JSONObject?>,
    error: MutableState<String?>
) = try {
    model.repository.call("businesses/$businessId/media/${media.getString("id")}", "DELETE")
    deleting.value = null
    load(model, businessId, data, error)
} catch (exception: Exception) {
    error.value = exception.message
    // Clearing deleting here and after the request means it is null whichever way the call ends.
    deleting.value = null
}
