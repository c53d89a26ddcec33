/*
 * Provides two bottom-sheet tools: one saves, applies and deletes listing templates for a
 * business, and the other picks ready catalogue media for a listing. Templates are read from the
 * repository's draft store under a key built from the business id. The save, apply and delete
 * actions are handed the same state holders the sheet reads. The media picker loads the business's
 * catalogue media once per business id and passes a chosen row to the caller. Small helpers build
 * timestamps, resolve a row's image address, refetch an expired one and deep-copy JSON objects.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows a Templates button that opens a sheet for saving snapshot as a named template and for
 * listing saved templates. Tapping a template passes it to apply only when allowApply is true, and
 * each template row can also be deleted.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ManagerListingTools(
    model: ManagerModel,
    b: JSONObject,
    snapshot: JSONObject,
    allowApply: Boolean = true,
    apply: (JSONObject) -> Unit,
) {
    // Templates are stored per business: id "b7" gives key "listing-templates:b7". getString
    // throws if the business has no id.
    val scope = rememberCoroutineScope(); val key = "listing-templates:${b.getString("id")}"
    // Each state is kept as a holder, to pass to SaveTemplateTask, ApplyTemplateAction and
    // DeleteTemplateAction, and also as a delegated variable that the UI reads.
    val templatesState = remember { mutableStateOf(listOf<JSONObject>()) }; val openState = remember { mutableStateOf(false) }; var templates by templatesState; var open by openState
    val nameState = remember { mutableStateOf("") }; val errorState = remember { mutableStateOf<String?>(null) }; var name by nameState; var error by errorState
    // Reloads whenever the key, and so the business, changes. A missing draft gives an empty list.
    LaunchedEffect(key) { templates = model.repository.draft(key)?.objects("templates") ?: emptyList() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(onClick = { open = true }) { Text("Templates") }
    }
    // The sheet exists only while open is true. Dismissing sets it to false, and
    // ApplyTemplateAction also receives openState.
    if (open) ModalBottomSheet(onDismissRequest = { open = false }) {
        Column(Modifier.fillMaxWidth().padding(22.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ManagerSection("Reusable starting points", "Saved privately on this phone · stock counts are not copied")
            // Input longer than 60 characters is cut, so pasting 75 characters keeps the first 60.
            ManagerInput("Template name", name, { name = it.take(60) })
            OutlinedButton(onClick = {
                scope.launch {
                    runCatching {
                        // Works on a copy, so the caller's snapshot keeps its price, quantity,
                        // auction fields and media ids, and only the stored template loses them.
                        val current = snapshot.copy().apply { remove("price");remove("quantity");remove("auctionPrice");remove("auctionEnds");remove("mediaIds") }
                        // The template keeps the listing under "data"; SaveTemplateTask checks the name and title and keeps the newest ten.
                        SaveTemplateTask(current.put("createdAt", isoInstant(msNow())), model, key, nameState, templatesState, errorState).run()
                    }.onFailure { if (it is CancellationException) throw it; error = it.message }
                }
            }) { Text("Save current listing") }
            // When allowApply is false, tapping a template row does nothing, and this text tells
            // the user why.
            if (!allowApply) Text("Open a new listing to apply a template. Existing stock is never replaced by a template.", Modifier, managerMuted, style = MaterialTheme.typography.bodySmall)
            LazyColumn(Modifier.heightIn(max = 350.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Item keys must be unique, which holds because saving drops any template whose
                // name matches.
                items(templates, key = { it.getString("name") }) { template ->
                    Surface(selected = false, onClick = { if (allowApply) ApplyTemplateAction(apply, template, openState)() }, shape = MaterialTheme.shapes.medium, color = Color.Cyan.copy(alpha = .07f)) {
                        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(template.optString("name"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                                // A blank category shows as "Generic", and a missing attributes
                                // array counts as 0, giving for example "Generic · 0 attributes".
                                Text("${template.optString("categoryName").ifBlank { "Generic" }} · ${template.optJSONArray("attributes")?.length() ?: 0} attributes", color = managerMuted, style = MaterialTheme.typography.bodySmall)
                            }
                            // Deletion matches the exact stored name.
                            OutlinedButton(onClick = DeleteTemplateAction(scope, model, key, templatesState, template)) { Text("Delete") }
                        }
                    }
                }
            }
            // Shows the message from a failed save. errorState is also handed to SaveTemplateTask.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Lists catalogue media of the business that are ready and not already in selected. Tapping one
 * passes its row to choose and then calls dismiss.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ManagerReadyMediaPicker(model: ManagerModel, b: JSONObject, selected: Set<String>, choose: (JSONObject) -> Unit, dismiss: () -> Unit) {
    var rows by remember { mutableStateOf(listOf<JSONObject>()) }; var error by remember { mutableStateOf<String?>(null) }
    // Keyed only on the business id, so the list is fetched once per business and is not filtered
    // again if selected changes while the sheet is open.
    LaunchedEffect(b.optString("id")) {
        // Example: with selected = {m1} and rows m1 ready, m2 ready and m3 processing, only m2 is
        // listed. Cancellation is rethrown so that leaving the sheet ends the effect instead of
        // showing an error.
        try { rows = model.repository.call("businesses/${b.getString("id")}/media?purpose=catalog").objects("media").filter { it.optString("state") == "ready" && it.optString("id") !in selected } }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message }
    }
    ModalBottomSheet(onDismissRequest = dismiss) {
        LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(.85f), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { ManagerSection("Choose catalogue media", "Only ready files can be added. Duplicate photos stay detached.") }
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            items(rows, key = { it.getString("id") }) { row ->
                Surface(onClick = { choose(row); dismiss() }, shape = MaterialTheme.shapes.large, color = Color.White.copy(alpha = .055f)) {
                    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A failed image load triggers a refetch of the row's addresses.
                        Surface(shape = MaterialTheme.shapes.medium, color = Color.Cyan.copy(alpha = .14f), modifier = Modifier.size(62.dp)) { AsyncImage(mediaUrl(model, row), "Ready media", Modifier.fillMaxSize(), contentScale = ContentScale.Crop, onError = { model.refreshReadyMediaUrlAfterImageFailure(row) }) }
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(row.optString("kind").replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.Bold); Text("purpose · catalog · ready", color = managerMuted, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
            // Shown whenever the list is empty and there is no error, which includes the time
            // before the first fetch returns.
            if (rows.isEmpty() && error == null) item { ManagerSurface { Text("No unused ready media in this purpose section. Upload and finish processing files first, or detach another listing's media in Upload Center.") } }
        }
    }
}

/**
 * Wall-clock milliseconds since the epoch, used with isoInstant for a template's createdAt.
 */
internal fun msNow() = System.currentTimeMillis()

/**
 * Instant.toString gives ISO-8601 text in UTC, so 0 becomes 1970-01-01T00:00:00Z.
 */
internal fun isoInstant(ms: Long): String = java.time.Instant.ofEpochMilli(ms).toString()

/** A media row's picture: its thumbnail when there is one, else the file itself. */
internal fun mediaUrl(model: ManagerModel, row: JSONObject): String =
    row.optString("thumbnail_url").takeUnless { row.isNull("thumbnail_url") || it.isBlank() } ?: ManagerNetwork.base(BuildConfig.BASE_URL).toString() + row.optString("url").removePrefix("/")

/** Fetches the row again after its picture failed to load (a signed address may have run out) and keeps the fresh addresses. */
internal fun ManagerModel.refreshReadyMediaUrlAfterImageFailure(row: JSONObject) {
    // Without a business id no request path can be built, so the function returns at once.
    val business = row.optString("business_id").ifBlank { return }
    // Runs in viewModelScope, so it outlives the sheet, and runCatching swallows any failure. The
    // fresh url and thumbnail_url are written into the same row object. If the fresh copy has no
    // thumbnail, put removes the key or stores JSON null, and either way mediaUrl falls back to
    // the file url.
    viewModelScope.launch { runCatching { repository.call("businesses/$business/media/${row.getString("id")}").optJSONObject("media")?.let { row.put("url", it.optString("url")).put("thumbnail_url", it.opt("thumbnail_url")) } } }
}

/**
 * Serialises to text and parses it again, so nested objects and arrays in the copy are not shared
 * with the original.
 */
internal fun JSONObject.copy() = JSONObject(toString())
