/*
 * Posts a retry request for one media item, then reloads the business's media listing into shared
 * state. The internal helpers are thin wrappers, and each one ends in loadStorage. A failure at
 * either step lands in the error state.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Asks the server to retry the media item, then reloads the storage view.
// Any failure is shown as the screen error.
private suspend fun retryUploadRequest(
    model: ManagerModel,
    media: JSONObject,
    business: String,
    data: MutableState<JSONObject?>,
    error: MutableState<String?>,
) {
    try {
        model.repository.call("media/${media.getString("id")}/retry", "POST")
    } catch (cause: Exception) {
        setError(error, cause.message)
        // Returning here skips the reload, so the error just set is not cleared by loadStorage.
        return
    }
    try {
        loadStorage(model, business, data, error)
    } catch (cause: Exception) {
        setError(error, cause.message)
    }
}

internal suspend fun retryMedia(model: ManagerModel, media: JSONObject, business: String, data: MutableState<JSONObject?>, error: MutableState<String?>) = retryUploadRequest(model, media, business, data, error)

internal suspend fun loadStorage(model: ManagerModel, business: String, data: MutableState<JSONObject?>, error: MutableState<String?>) {
    // The error is cleared only after the call returns. If the call throws, data and error keep
    // their previous values and the exception reaches the caller.
    data.value = model.repository.call("businesses/$business/media"); error.value = null
}

private fun setError(error: MutableState<String?>, message: String?) { error.value = message }

internal suspend fun load(model: ManagerModel, business: String, data: MutableState<JSONObject?>, error: MutableState<String?>) = loadStorage(model, business, data, error)
