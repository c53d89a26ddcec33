/*
 * Top-level accessors read and write Compose MutableState holders that callers pass in, so the
 * state itself is owned elsewhere. The suspend loader uses the setters to fill settings and
 * branding from two repository calls in sequence, then clears or records an error.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

fun settingsOf(settingsDelegate: MutableState<JSONObject?>): JSONObject? = settingsDelegate.value

fun uploadOf(uploadDelegate: MutableState<String>): String = uploadDelegate.value

fun setUpload(uploadDelegate: MutableState<String>, value: String) { uploadDelegate.value = value }

fun brandingOf(brandingDelegate: MutableState<List<JSONObject>>): List<JSONObject> = brandingDelegate.value

fun setBranding(brandingDelegate: MutableState<List<JSONObject>>, list: List<JSONObject>) { brandingDelegate.value = list }

fun targetOf(targetDelegate: MutableState<String>): String = targetDelegate.value

private fun setTarget(targetDelegate: MutableState<String>, value: String) { targetDelegate.value = value }

private fun setSettings(settingsDelegate: MutableState<JSONObject?>, jsonObject: JSONObject) { settingsDelegate.value = jsonObject }

private fun errorOf(errorDelegate: MutableState<String?>): String? = errorDelegate.value

private fun setError(errorDelegate: MutableState<String?>, value: String?) { errorDelegate.value = value }

private fun editOf(editDelegate: MutableState<Boolean>): Boolean = editDelegate.value

private fun setEdit(editDelegate: MutableState<Boolean>, value: Boolean) { editDelegate.value = value }

// Loads the business settings and then its branding media; any failure other than
// cancellation is reported through the error state.
suspend fun loadManagerSettings(
    model: ManagerModel,
    business: String,
    settings: MutableState<JSONObject?>,
    branding: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
) {
    try {
        // Settings are stored before the branding request runs, so if the media call fails, the
        // new settings stay visible while the error is set.
        setSettings(settings, model.repository.call("businesses/$business/settings").getJSONObject("settings"))
        setBranding(branding, objects(model.repository.call("businesses/$business/media?purpose=branding"), "media"))
        // The error is cleared only after both calls succeed, so an earlier error stays shown
        // until a full load completes.
        setError(error, null)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being caught by the
        // generic handler below.
        throw e
    } catch (e: Exception) {
        setError(error, e.message)
    }
}
