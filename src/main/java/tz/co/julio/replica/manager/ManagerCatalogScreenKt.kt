package tz.co.julio.replica.manager

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.UUID

import kotlinx.coroutines.CancellationException

import org.json.JSONObject

private suspend fun deleteProductAndSaveDraft(
    model: ManagerModel,
    business: String,
    id: String,
    original: JSONObject?,
    draftKey: String,
    onSaved: () -> Unit,
    removing: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        // Throws if original is null. A new request_id is generated on every call.
        model.repository.call("businesses/$business/products/$id", "DELETE", JSONObject().put("version", original!!.getLong("version")).put("request_id", UUID.randomUUID().toString()))
        removing.value = false
        // Submitted is set before the draft is cleared so the dispose handler won't save it back.
        // On failure submitted stays false and the draft is kept.
        submitted.value = true
        model.repository.draft(draftKey, JSONObject())
        onSaved()
    } catch (e: Exception) {
        removing.value = false
        error.value = e.message
    }
}

private suspend fun restoreAndLoad(
    saved: JSONObject,
    model: ManagerModel,
    business: String,
    title: MutableState<String>,
    description: MutableState<String>,
    category: MutableState<String>,
    kind: MutableState<String>,
    price: MutableState<String>,
    sale: MutableState<String>,
    collection: MutableState<String>,
    minutes: MutableState<String>,
    state: MutableState<String>,
    inquiry: MutableState<Boolean>,
    original: JSONObject?,
    variants: MutableState<List<JSONObject>>,
    media: MutableState<List<JSONObject>>,
    request: MutableState<String>,
    recovered: MutableState<JSONObject?>,
    loaded: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        restoreProductEditor(model, business, title, description, category, kind, price, sale, collection, minutes, state, inquiry, original, variants, media, request, saved)
        // Both paths clear the recovery prompt and mark the editor loaded, so a failed restore
        // still opens the editor and shows the error.
        recovered.value = null
        loaded.value = true
    } catch (e: Exception) {
        error.value = e.message
        recovered.value = null
        loaded.value = true
    }
}

private suspend fun uploadPickedMedia(
    uris: List<Uri>,
    model: ManagerModel,
    context: Context,
    business: String?,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    media: MutableState<List<JSONObject>>,
    message: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    // With 3 items stored, only 2 uris are taken. coerceAtLeast avoids a negative take count,
    // which throws.
    try {
        // At most five media items per product.
        uris.take((5 - media.value.size).coerceAtLeast(0)).forEach { uri ->
            val item = managerUpload(model, context, business!!, uri, onProgress = { message.value = "File ${media.value.size + 1} · $it" })
            // Each item is added as soon as it finishes, so earlier uploads are kept if a later
            // one fails.
            media.value = media.value + item
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation isn't shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
        message.value = null
    }
}
