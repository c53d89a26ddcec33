/*
 * Uploads a picked image to the branding library, adds it to the shared branding list, then
 * assigns its id to the given settings slot, reporting progress and errors through the caller's
 * Compose state.
 */
package tz.co.julio.replica.manager

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun applyBrandImage(
    model: ManagerModel,
    context: Context,
    business: String,
    uri: Uri,
    slot: String,
    upload: MutableState<String>,
    error: MutableState<String?>,
    branding: MutableState<List<JSONObject>>,
    settings: MutableState<JSONObject?>
) {
    upload.value = "Preparing image…"
    error.value = null
    try {
        val image = managerUpload(model, context, business, uri, "branding", onProgress = {
                upload.value = it
            })
        // The new image goes first and distinctBy keeps the first entry per id, so a re-uploaded
        // id replaces the older copy instead of duplicating it.
        branding.value = (listOf(image) + branding.value).distinctBy { it.optString("id") }
        upload.value = "Applying ${if (slot == "logo_id") "logo…" else "banner…"}"
        assign(
            model,
            business,
            settings,
            branding,
            error,
            slot,
            image.getString("id")
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as an upload error.
        throw e
    } catch (e: Exception) {
        error.value = (e.message ?: "Brand image could not be applied.") + " Any completed upload is kept in your brand library."
    } finally {
        upload.value = ""
    }
}
