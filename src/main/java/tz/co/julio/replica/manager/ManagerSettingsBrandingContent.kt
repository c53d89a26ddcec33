/*
 * Shows one brand-library image as a card with its thumbnail and status and, once the image is
 * ready, buttons that make it the logo, make it the banner or delete it. The two action builders
 * return click lambdas that capture the image JSON and the shared screen state. The use action
 * passes the image id and a slot key to setBrand. The remove action launches a coroutine that
 * sends a DELETE for the image, then reloads settings and branding through loadManagerSettings.
 * All three buttons share uploadState as a busy flag, and failures are reported through
 * errorState.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ColumnScope.ManagerSettingsBrandingContent(
    m: JSONObject,
    model: ManagerModel,
    scope: CoroutineScope,
    business: String,
    settingsState: MutableState<JSONObject?>,
    uploadState: MutableState<String>,
    errorState: MutableState<String?>,
    brandingState: MutableState<List<JSONObject>>,
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // optString yields the text "null" for JSON null values
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { ManagerPhoto(model, m.optString("thumbnail_url").takeUnless { it == "null" || it.isBlank() } ?: m.optString("url"), Modifier.size(76.dp)); Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("Brand image", style = MaterialTheme.typography.titleSmall); ManagerStatus(m.optString("state")) } }
        // Only the exact state "ready" gets actions, so any other state shows just the photo and
        // its status.
        if (m.optString("state") == "ready") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Keyed on the image object among others, so a changed m builds a new lambda with
                // the new id.
                val useAsLogo = remember(scope, model, business, settingsState, m) { ManagerSettingsUseAction(m, scope, uploadState, errorState, model, business, settingsState, brandingState) }
                // Any non-blank uploadState text, such as an upload in progress, disables this
                // button and the two beside it.
                TextButton(onClick = useAsLogo, enabled = uploadState.value.isBlank(), content = ManagerWorkspaceScreensLabels.useAsLogoLabel)
                // The only difference from the logo button is the slot key "cover_id" in place of
                // the default "logo_id".
                val useAsBanner = remember(scope, model, business, settingsState, m) { ManagerSettingsUseAction(m, scope, uploadState, errorState, model, business, settingsState, brandingState, "cover_id") }
                TextButton(onClick = useAsBanner, enabled = uploadState.value.isBlank(), content = ManagerWorkspaceScreensLabels.useAsBannerLabel)
                // The delete lambda is remembered under the same keys as the two use lambdas.
                val remove = remember(scope, model, business, settingsState, m) { ManagerSettingsRemoveAction(m, scope, uploadState, errorState, model, business, settingsState, brandingState) }
                TextButton(onClick = remove, enabled = uploadState.value.isBlank()) { Text("Delete") }
            }
        }
    }
}

/** Use: this library image fills the slot (the logo unless told), through setBrand. */
internal fun ManagerSettingsUseAction(m: JSONObject, scope: CoroutineScope, upload: MutableState<String>, error: MutableState<String?>, model: ManagerModel, business: String, settings: MutableState<JSONObject?>, branding: MutableState<List<JSONObject>>, slot: String = "logo_id"): () -> Unit =
    { setBrand(scope, upload, error, model, business, settings, branding, slot, m.getString("id")) }

/** Delete: the image leaves the brand library (the server refuses one a listing still uses), then the screen reloads. */
internal fun ManagerSettingsRemoveAction(m: JSONObject, scope: CoroutineScope, upload: MutableState<String>, error: MutableState<String?>, model: ManagerModel, business: String, settings: MutableState<JSONObject?>, branding: MutableState<List<JSONObject>>): () -> Unit = {
    scope.launch {
        // Clearing the old message first means a successful retry shows no stale error.
        error.value = null
        // The reload runs only after the DELETE returns without throwing. A missing id makes
        // getString throw inside this try, so it is caught and reported like a server failure.
        // Cancellation is rethrown so that the coroutine stops rather than showing an error.
        try { model.repository.call("businesses/$business/media/${m.getString("id")}", "DELETE"); loadManagerSettings(model, business, settings, branding, error) }
        catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message }
    }
}
