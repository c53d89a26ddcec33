package tz.co.julio.replica.manager

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Reads the current settings, sets the brand slot to the given asset id (or clears it), saves them and reloads.
suspend fun assign(model: ManagerModel, business: String, settingsDelegate: MutableState<JSONObject?>, brandingDelegate: MutableState<List<JSONObject>>, errorDelegate: MutableState<String?>, slot: String, id: String?) { val latest = model.repository.call("businesses/$business/settings").getJSONObject("settings"); latest.put("request_id", UUID.randomUUID().toString()).put(slot, id ?: JSONObject.NULL); model.repository.call("businesses/$business/settings", "POST", latest); load(model, business, settingsDelegate, brandingDelegate, errorDelegate); model.refresh() }

/**
 * Cancellation is rethrown so the coroutine stops instead of showing it as an error. Any other
 * failure shows its message, and the finally block always clears the progress label, even on
 * failure or cancel.
 */
fun setBrand(scope: CoroutineScope, uploadDelegate: MutableState<String>, errorDelegate: MutableState<String?>, model: ManagerModel, business: String, settingsDelegate: MutableState<JSONObject?>, brandingDelegate: MutableState<List<JSONObject>>, slot: String, id: String?) { scope.launch { setUpload(uploadDelegate, "Saving brand image…"); setError(errorDelegate, null); try { assign(model, business, settingsDelegate, brandingDelegate, errorDelegate, slot, id) } catch (cancelled: CancellationException) { throw cancelled } catch (exception: Exception) { setError(errorDelegate, exception.message) } finally { setUpload(uploadDelegate, "") } } }

// Called by the image picker; a null uri means the user cancelled.
fun onPicked(scope: CoroutineScope, targetDelegate: MutableState<String>, model: ManagerModel, context: Context, business: String, uploadDelegate: MutableState<String>, errorDelegate: MutableState<String?>, brandingDelegate: MutableState<List<JSONObject>>, settingsDelegate: MutableState<JSONObject?>, uri: Uri?) { if (uri != null) { val slot = targetOf(targetDelegate); scope.launch { save(context, model, business, uploadDelegate, errorDelegate, brandingDelegate, settingsDelegate, slot, uri) } } }

// The picked image takes the shared upload pipeline into the brand library, then fills the slot (applyBrandImage).
private suspend fun save(context: Context, model: ManagerModel, business: String, uploadDelegate: MutableState<String>, errorDelegate: MutableState<String?>, brandingDelegate: MutableState<List<JSONObject>>, settingsDelegate: MutableState<JSONObject?>, target: String, uri: Uri) = applyBrandImage(model, context, business, uri, target, uploadDelegate, errorDelegate, brandingDelegate, settingsDelegate)

private fun setError(errorDelegate: MutableState<String?>, value: String?) { errorDelegate.value = value }

// The settings screen's loader under the name assign calls.
private suspend fun load(model: ManagerModel, business: String, settings: MutableState<JSONObject?>, branding: MutableState<List<JSONObject>>, error: MutableState<String?>) = loadManagerSettings(model, business, settings, branding, error)
