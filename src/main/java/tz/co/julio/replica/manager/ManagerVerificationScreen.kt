/*
 * Shows a business's verification status, fetched from the repository, and lets an owner request a
 * review. Remembered state holds the fetched JSON, the last error message and whether the request
 * sheet is open. load fills the first two; it runs once per business id, on refresh, and after the
 * sheet's completion callback. The displayed status checks "verified" first, then the review's
 * "state".
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

@Composable
fun ManagerVerificationScreen(model: ManagerModel, b: JSONObject) {
    // The id builds the endpoint path and keys the effect; getString throws if b has no "id".
    val business = b.getString("id")
    val scope = rememberCoroutineScope()
    // Starts as an empty object, so until the first load succeeds "verified" reads false and the
    // status shows "not requested".
    val data = remember { mutableStateOf(JSONObject()) }
    val error = remember { mutableStateOf<String?>(null) }
    val form = remember { mutableStateOf(false) }
    // Cancellation is rethrown so the coroutine can stop; other failures are shown as the error text.
    suspend fun load() { try { data.value = model.repository.call("businesses/$business/verification"); error.value = null } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message } }
    // Keyed on the id, so switching businesses reloads while recomposition does not.
    LaunchedEffect(business) { load() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        ManagerHeading("Business verification", "A reviewed identity. Not a badge for personal accounts.", PhIcons.Regular.verified)
        Text(if (data.value.optBoolean("verified")) "Your business has an approved verification review." else if (data.value.optJSONObject("review")?.optString("state") == "pending") "Your verification review is pending." else "Request a free business review.")
        // With "verified" true, "approved" wins over any review state; with no review object the
        // status falls back to "not requested".
        ManagerStatus(if (data.value.optBoolean("verified")) "approved" else data.value.optJSONObject("review")?.optString("state") ?: "not requested"); Text(data.value.optString("notice"), color = managerMuted, style = MaterialTheme.typography.bodySmall); Text("Explain your business identity and ownership. Do not enter passwords, card numbers, PINs or identity-document numbers. An administrator will arrange any supporting evidence securely.")
        // The request button needs all three conditions: not verified, review not "pending", and
        // role "owner". A review in any other state still offers it.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }; if (!data.value.optBoolean("verified") && data.value.optJSONObject("review")?.optString("state") != "pending" && b.optString("role") == "owner") { Button(onClick = { form.value = true }) { Text("Request free review") } }; TextButton(onClick = { scope.launch { load() } }) { Text("Refresh review status") }
    }
    // The first callback closes the sheet and reloads the status; the second only closes it.
    if (form.value) { ManagerFormSheet(model, "Request free verification review", "businesses/$business/verification", JSONObject(), listOf(ManagerField("notes", "Business identity and ownership", "longtext")), { form.value = false; scope.launch { load() } }, { form.value = false }) }
}
