/*
 * Shows and edits a business's publishing, delivery and branding settings in Compose, taking the
 * business id from the JSON object b. The state holders created here (settings, branding, error,
 * upload, target) are passed to loadManagerSettings, onPicked, BrandingCard and
 * ManagerSettingsBrandingContent, which fill or change them, and the list redraws from their
 * values. A PickVisualMedia launcher hands the chosen image uri, together with target, to
 * onPicked. The form sheet writes to the settings path and reloads settings through the same
 * loader.
 */
package tz.co.julio.replica.manager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ManagerSettingsScreen(model: ManagerModel, b: JSONObject) {
    // org.json's getString throws if b has no "id", so the screen needs that key.
    val id = b.getString("id")
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Only settings is keyed on id, so switching business resets it to null; error, upload,
    // branding and target keep their values.
    val settings = remember(id){ mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf(false) }
    // A non-blank value means an upload is running. It shows a progress bar with this text and
    // disables Edit.
    val upload = remember { mutableStateOf("") }
    val branding = remember { mutableStateOf(listOf<JSONObject>()) }
    // Starts at "logo_id" and is passed to BrandingCard and onPicked along with the launcher.
    val target = remember { mutableStateOf("logo_id") }
    // Runs once per id and runs again whenever id changes.
    LaunchedEffect(id){ loadManagerSettings(model,id,settings,branding,error) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()){
        // PickVisualMedia yields a null uri when the picker is closed without a choice, and that
        // null goes to onPicked unchanged.
        uri -> onPicked(scope,target,model,context,id,upload,error,branding,settings,uri)
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding=PaddingValues(20.dp), verticalArrangement=Arrangement.spacedBy(18.dp)) {
        item { Text("Publishing & orders", style=MaterialTheme.typography.headlineSmall) }
        error.value?.let { item { Text(it, color=MaterialTheme.colorScheme.error) } }
        if (upload.value.isNotBlank()) item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text(upload.value,color=ManagerGreen,style=MaterialTheme.typography.bodySmall) } }
        settings.value?.let { s ->
            item { Text("Brand images", style=MaterialTheme.typography.titleMedium) }
            // optString yields "null" for JSON nulls, so treat that as no image
            item { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { listOf("logo_id" to "Business logo","cover_id" to "Banner image").forEach { (key, label) -> val v = s.optString(key).takeIf { it.isNotBlank() && it != "null" }; OutlinedCard(Modifier.weight(1f)) { BrandingCard(v,model,key,label,pick,scope,id,settings,upload,target,error,branding) } } } }
            item { HorizontalDivider() }
            item { Text("Publishing", style=MaterialTheme.typography.titleMedium) }
            // A JSON boolean true or the integer 1 both count as public. For example, "published":
            // 1 gives optBoolean false but optInt 1, so the card reads public showcase. A missing
            // delivery_fee_minor shows as 0.
            item { OutlinedCard { Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { ManagerStatus(if (!s.optBoolean("published") && s.optInt("published") != 1) "private showcase" else "public showcase"); Text("Delivery fee · TZS ${s.optLong("delivery_fee_minor").money()}"); Text(s.optString("timezone"),color=ManagerMuted,style=MaterialTheme.typography.bodySmall) } } }
            item { Button(onClick={ editing.value = true },Modifier.fillMaxWidth(),enabled=upload.value.isBlank()){Text("Edit")} }
            item { Text("Branding") }
            // Each branding record's id is its list key, so ids must be unique within branding.
            items(branding.value, key = { it.optString("id") }){ r-> OutlinedCard { ManagerSettingsBrandingContent(r, model, scope, id, settings, upload, error, branding) } }
        }
        // Loading shows only while neither settings nor an error has arrived, so a failed load
        // shows just the error.
        if (settings.value == null && error.value == null) item { Text("Loading") }
    }
    // Copied into a local val so the null check below lets current be used as a non-null
    // JSONObject.
    val current = settings.value
    if (editing.value && current != null) {
        val path = "businesses/$id/settings"
        // The first callback closes the sheet and reloads settings and branding; the second only
        // closes it.
        ManagerFormSheet(model,"Publishing & orders",path,current,listOf(
            ManagerField("published","Public Showcase",type="boolean"), ManagerField("share_to_feed","Share published listings to business Feed",type="boolean"),
            ManagerField("personal_cross_share","Also share through owner's personal profile",type="boolean"),
            ManagerField("allow_delivery","Offer delivery",type="boolean"),
            ManagerField("delivery_fee_minor","Flat delivery fee · TZS",type="money"),
            ManagerField("support_policy","Returns, support & service policy",type="longtext",large=true),
            ManagerField("timezone","Business timezone · e.g. Africa/Dar_es_Salaam")
        ),{ editing.value = false; scope.launch{ loadManagerSettings(model,id,settings,branding,error) } },{ editing.value = false })
    }
}
