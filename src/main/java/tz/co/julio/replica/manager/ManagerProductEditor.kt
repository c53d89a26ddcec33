/*
 * Edits one catalogue listing and keeps what the user types as a local draft, keyed by business
 * and listing id. On open, the editor first fills from the passed listing. If a non-empty draft
 * was kept, a dialog offers it back, and the editor is not marked loaded until the user answers;
 * Save stays disabled until then. Save and delete both go through the repository and set the
 * submitted flag before writing an empty draft. Media come either from the device picker, uploaded
 * one file at a time, or from the media library, and both routes respect the five-item cap.
 */
package tz.co.julio.replica.manager

import android.content.Context
import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray

import java.util.UUID

import kotlinx.coroutines.CancellationException

import org.json.JSONObject

/**
 * Runs from the delete confirmation dialog. That dialog can only be opened when id is non-blank,
 * because the Delete button is shown only for existing listings.
 */
private suspend fun deleteProductAndClearDraft(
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
        // An empty object counts as no draft, because the open-time check only offers drafts whose
        // length is above zero, so this key will not prompt again.
        model.repository.draft(draftKey, JSONObject())
        onSaved()
    } catch (e: Exception) {
        // A failure also closes the dialog, and the message appears in the editor's error line
        // below the form.
        removing.value = false
        error.value = e.message
    }
}

/**
 * Called when the user picks Restore draft. It fills the fields from the kept snapshot, whose
 * price and sale hold typed text rather than minor amounts.
 */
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
        ManagerProductEditorRestore(model, business, title, description, category, kind, price, sale, collection, minutes, state, inquiry, original, variants, media, request, saved)
        // Both paths clear the recovery prompt and mark the editor loaded, so a failed restore
        // still opens the editor and shows the error.
        recovered.value = null
        loaded.value = true
    } catch (e: Exception) {
        // Restore assigns fields one at a time. Fields set before the failing step keep the
        // draft's values, and later ones keep what the listing gave them.
        error.value = e.message
        recovered.value = null
        loaded.value = true
    }
}

/**
 * Called from the device picker. A cancelled pick gives an empty list, so nothing uploads and busy
 * only flips on and off.
 */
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
    // While busy is set, the Upload and Save buttons are disabled.
    busy.value = true
    // The old error is cleared first, so only a failure from this batch is shown.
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
        // A failure ends the loop, so files after the failing one are not uploaded.
        error.value = e.message
    } finally {
        // Runs after success, failure and cancellation alike, so the buttons are enabled again and
        // the progress line is removed.
        busy.value = false
        message.value = null
    }
}

/** Fills the editor from a listing, a kept draft or a template (the draft's typed prices win over the stored minor amounts). */
internal suspend fun ManagerProductEditorRestore(
    model: ManagerModel, business: String, title: MutableState<String>, description: MutableState<String>, category: MutableState<String>,
    kind: MutableState<String>, price: MutableState<String>, sale: MutableState<String>, collection: MutableState<String>, minutes: MutableState<String>,
    state: MutableState<String>, inquiry: MutableState<Boolean>, original: JSONObject?, variants: MutableState<List<JSONObject>>,
    media: MutableState<List<JSONObject>>, request: MutableState<String>, saved: JSONObject,
) {
    // isNull is true both for a missing key and for a JSON null, so either case gives an empty
    // string instead of what optString returns.
    fun text(key: String) = saved.optString(key).takeUnless { saved.isNull(key) }.orEmpty()
    title.value = text("title"); description.value = text("description"); category.value = text("category")
    // A blank kind or state falls back to product and draft, the same values the editor starts
    // with.
    kind.value = text("kind").ifBlank { "product" }; collection.value = text("collection_id"); state.value = text("state").ifBlank { "draft" }
    // A draft carries the typed price text, which is used as is. A listing has only price_minor,
    // which money formats, and a null price_minor leaves the field blank.
    price.value = text("price").ifBlank { if (saved.isNull("price_minor")) "" else money(saved.getLong("price_minor")) }
    sale.value = text("sale").ifBlank { if (saved.isNull("sale_price_minor")) "" else money(saved.getLong("sale_price_minor")) }
    // optBoolean gives false when inquiry_only is absent.
    minutes.value = text("duration_minutes"); inquiry.value = saved.optBoolean("inquiry_only")
    variants.value = saved.objects("variants"); media.value = saved.objects("media")
    // A draft keeps the request id it was typed under. A source without one gets a fresh random
    // id.
    request.value = text("request_id").ifBlank { UUID.randomUUID().toString() }
}

/** Sends the listing (new: POST; existing: PATCH with its version); 422 fills the field errors, 409 marks it stale. */
internal suspend fun ManagerProductEditorSave(
    model: ManagerModel, business: String, id: String, draftKey: String, onSaved: () -> Unit, fieldErrors: SnapshotStateMap<String, String>,
    stale: MutableState<Boolean>, error: MutableState<String?>, title: MutableState<String>, category: MutableState<String>, price: MutableState<String>,
    sale: MutableState<String>, kind: MutableState<String>, minutes: MutableState<String>, variants: MutableState<List<JSONObject>>, busy: MutableState<Boolean>,
    request: MutableState<String>, description: MutableState<String>, state: MutableState<String>, inquiry: MutableState<Boolean>,
    collection: MutableState<String>, media: MutableState<List<JSONObject>>, original: JSONObject, message: MutableState<String?>,
    preview: MutableState<Boolean>, submitted: MutableState<Boolean>,
) {
    // Errors and the stale notice from an earlier attempt are cleared first, so only this
    // attempt's problems show.
    fieldErrors.clear(); error.value = null; stale.value = false
    // Only title, description and category are trimmed. Media are sent as their ids only.
    val body = JSONObject().put("title", title.value.trim()).put("description", description.value.trim()).put("category", category.value.trim())
        .put("kind", kind.value).put("state", state.value).put("inquiry_only", inquiry.value).put("collection_id", collection.value.ifBlank { null })
        .put("variants", JSONArray(variants.value)).put("media_ids", JSONArray(media.value.map { it.optString("id") })).put("request_id", request.value)
    // Parse failures are stored under the server field names, which are the same keys the inputs
    // read. Local and server errors therefore appear under the same field.
    runCatching { body.put("price_minor", minor(price.value)) }.onFailure { fieldErrors["price_minor"] = it.message.orEmpty() }
    // A blank sale price is sent as an explicit JSON null. A sale price that fails to parse leaves
    // its key out and marks the field.
    runCatching { body.put("sale_price_minor", if (sale.value.isBlank()) JSONObject.NULL else minor(sale.value)) }.onFailure { fieldErrors["sale_price_minor"] = it.message.orEmpty() }
    // Duration is checked and sent only for services and events, so minutes typed before switching
    // the kind to product are dropped.
    if (kind.value != "product") runCatching { body.put("duration_minutes", managerWhole(minutes.value)) }.onFailure { fieldErrors["duration_minutes"] = it.message.orEmpty() }
    // All three checks run before this return, so every bad number is marked at once and nothing
    // is sent.
    if (fieldErrors.isNotEmpty()) return
    busy.value = true
    try {
        // A blank id means a new listing. A non-blank id comes only from a passed listing, so
        // original is that listing and holds its version.
        if (id.isBlank()) model.repository.call("businesses/$business/products", "POST", body)
        else model.repository.call("businesses/$business/products/$id", "PATCH", body.put("version", original.getLong("version")))
        // As with delete, submitted is set before the draft is cleared.
        submitted.value = true; preview.value = false
        model.repository.draft(draftKey, JSONObject())
        message.value = "Listing saved."
        onSaved()
    } catch (e: CancellationException) { throw e } catch (e: ManagerFailure) {
        // A 409 turns on the stale notice. Server field errors land under the same inputs as local
        // ones.
        stale.value = e.status == 409; fieldErrors.putAll(e.fields); error.value = e.message
    } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
}

/** The listing editor: details, prices (minor units), variants, up to five media, templates, save and delete; the typed draft is kept and offered back. */
@Composable
internal fun ManagerProductEditor(model: ManagerModel, b: JSONObject, listing: JSONObject?, onSaved: () -> Unit) {
    // Keys look like product-editor:B:new for a new listing and product-editor:B:P for listing P
    // in business B. All unsaved new listings of one business therefore share one draft.
    val business = b.getString("id"); val id = listing?.optString("id").orEmpty(); val draftKey = "product-editor:$business:${id.ifBlank { "new" }}"
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }; val description = remember { mutableStateOf("") }; val category = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("product") }; val price = remember { mutableStateOf("") }; val sale = remember { mutableStateOf("") }
    val collection = remember { mutableStateOf("") }; val minutes = remember { mutableStateOf("") }; val state = remember { mutableStateOf("draft") }
    val inquiry = remember { mutableStateOf(false) }; val variants = remember { mutableStateOf(listOf<JSONObject>()) }; val media = remember { mutableStateOf(listOf<JSONObject>()) }
    val request = remember { mutableStateOf(UUID.randomUUID().toString()) }; val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }; val stale = remember { mutableStateOf(false) }; val preview = remember { mutableStateOf(false) }
    val submitted = remember { mutableStateOf(false) }; val loaded = remember { mutableStateOf(false) }; val removing = remember { mutableStateOf(false) }
    val recovered = remember { mutableStateOf<JSONObject?>(null) }; val picking = remember { mutableStateOf(false) }; val fieldErrors = remember { mutableStateMapOf<String, String>() }
    val collections = remember { mutableStateOf(listOf<JSONObject>()) }
    // Rebuilt on every recomposition from the current field values. Prices are stored as the typed
    // text.
    val snapshot = JSONObject().put("title", title.value).put("description", description.value).put("category", category.value).put("kind", kind.value)
        .put("price", price.value).put("sale", sale.value).put("collection_id", collection.value).put("duration_minutes", minutes.value).put("state", state.value)
        .put("inquiry_only", inquiry.value).put("variants", JSONArray(variants.value)).put("media", JSONArray(media.value)).put("request_id", request.value)
    // rememberUpdatedState lets the dispose handler read the newest snapshot without restarting
    // the effect on every keystroke.
    val latestDraft = rememberUpdatedState(snapshot)
    // Runs once per draft key. The listing fills the fields first. A non-empty kept draft then
    // opens the recovery dialog instead of marking the editor loaded.
    LaunchedEffect(draftKey) {
        if (listing != null) ManagerProductEditorRestore(model, business, title, description, category, kind, price, sale, collection, minutes, state, inquiry, listing, variants, media, request, listing)
        val saved = runCatching { model.repository.draft(draftKey) }.getOrNull()?.takeIf { it.length() > 0 }
        if (saved != null) recovered.value = saved else loaded.value = true
        // A failed collections load is ignored, which leaves only the None choice.
        runCatching { collections.value = model.repository.call("businesses/$business/collections").objects("collections") }
    }
    // The dispose handler receives the loaded and submitted flags along with the latest snapshot.
    DisposableEffect(draftKey) { DraftSaveOnDispose(model, draftKey, loaded, submitted, latestDraft) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris -> scope.launch { uploadPickedMedia(uris, model, context, business, busy, error, media, message) } }
    fun save() = scope.launch { managerProductEditorSaveFromSection5(model, business, id, draftKey, onSaved, fieldErrors, stale, error, title, category, price, sale, kind, minutes, variants, busy, request, description, state, inquiry, collection, media, listing ?: JSONObject(), message, preview, submitted) }
    // Dismissing the dialog without a choice marks the editor loaded but keeps the stored draft,
    // so it is offered again on the next open. Discard overwrites the draft with an empty object.
    recovered.value?.let { saved ->
        AlertDialog({ recovered.value = null; loaded.value = true }, title = { Text("Continue your draft?") }, text = { Text("Changes to this listing were kept on this phone.") },
            confirmButton = { TextButton({ scope.launch { restoreAndLoad(saved, model, business, title, description, category, kind, price, sale, collection, minutes, state, inquiry, listing, variants, media, request, recovered, loaded, error) } }) { Text("Restore draft") } },
            dismissButton = { TextButton({ recovered.value = null; loaded.value = true; model.saveDraft(draftKey, JSONObject()) }) { Text("Discard") } })
    }
    // The confirm button runs deleteProductAndClearDraft, which closes this dialog whether the
    // delete succeeds or fails.
    if (removing.value) AlertDialog({ removing.value = false }, title = { Text("Delete this listing?") }, text = { Text("It leaves the catalogue; orders keep their record.") },
        confirmButton = { TextButton({ scope.launch { deleteProductAndClearDraft(model, business, id, listing, draftKey, onSaved, removing, submitted, error) } }) { Text("Delete", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton({ removing.value = false }) { Text("Cancel") } })
    // The ids already attached are passed in. An item picked when five are attached is ignored.
    if (picking.value) ManagerReadyMediaPicker(model, b, media.value.map { it.optString("id") }.toSet(), { if (media.value.size < 5) media.value = media.value + it }) { picking.value = false }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { ManagerSection(if (id.isBlank()) "New listing" else "Edit listing", "Prices in TZS · up to five photos or videos") }
        // Templates can be applied only to a new listing. An existing listing still passes its
        // snapshot to the tools.
        item { ManagerListingTools(model, b, snapshot, allowApply = id.isBlank()) { template -> scope.launch { managerProductEditorRestoreTemplate(model, business, title, description, category, kind, price, sale, collection, minutes, state, inquiry, listing ?: JSONObject(), variants, media, request, template, message) } } }
        item { ManagerInput("Title", title.value, { title.value = it }, error = fieldErrors["title"]) }
        item { ManagerInput("Description", description.value, { description.value = it }, lines = 3, error = fieldErrors["description"]) }
        item { ManagerInput("Category", category.value, { category.value = it }, error = fieldErrors["category"]) }
        item { ManagerChoice("Kind", kind.value, listOf("product" to "Product", "service" to "Service", "event" to "Event")) { kind.value = it } }
        item { ManagerInput("Price (TZS)", price.value, { price.value = it }, error = fieldErrors["price_minor"], number = true) }
        item { ManagerInput("Sale price (TZS)", sale.value, { sale.value = it }, error = fieldErrors["sale_price_minor"], number = true) }
        // The empty id stands for no collection, and save maps a blank choice to null for
        // collection_id.
        item { ManagerChoice("Collection", collection.value, listOf("" to "None") + collections.value.map { it.optString("id") to it.optString("name") }) { collection.value = it } }
        // Shown for the same kinds that save sends a duration for.
        if (kind.value != "product") item { ManagerInput("Duration (minutes)", minutes.value, { minutes.value = it }, error = fieldErrors["duration_minutes"], number = true) }
        item { ManagerChoice("State", state.value, listOf("draft" to "Draft", "published" to "Published", "hidden" to "Hidden")) { state.value = it } }
        item { Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(inquiry.value, { inquiry.value = it }); Text("Quotation on request (no price shown)") } }
        // Each edit copies the variant through its JSON text and swaps in a new list, so the state
        // change is seen. Every variant shows the single variants error.
        variants.value.forEachIndexed { index, variant ->
            item { ManagerInput("Variant ${index + 1}", variant.optString("name"), { name -> variants.value = variants.value.toMutableList().also { it[index] = JSONObject(variant.toString()).put("name", name) } }, error = fieldErrors["variants"]) }
        }
        // A new variant starts with an empty name.
        item { TextButton({ variants.value = variants.value + JSONObject().put("name", "") }) { Text("Add variant") } }
        item { ManagerListingGallery(model, media.value) }
        item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while busy or at five items. The library button checks only the count.
            OutlinedButton({ picker.launch("*/*") }, enabled = !busy.value && media.value.size < 5) { Text("Upload media") }
            OutlinedButton({ picking.value = true }, enabled = media.value.size < 5) { Text("From library") }
            // Drops the most recently added item.
            if (media.value.isNotEmpty()) TextButton({ media.value = media.value.dropLast(1) }) { Text("Remove last") }
        } }
        message.value?.let { item { Text(it, color = managerMuted) } }
        // Set when save gets a 409.
        if (stale.value) item { Text("Someone else changed this listing. Close and open it again to see their version.", color = MaterialTheme.colorScheme.error) }
        error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save needs a finished load and a non-blank title. A kept draft blocks saving until
            // the recovery dialog is answered.
            Button({ save() }, enabled = !busy.value && loaded.value && title.value.isNotBlank()) { Text("Save listing") }
            // Only existing listings can be deleted.
            if (id.isNotBlank()) TextButton({ removing.value = true }, enabled = !busy.value) { Text("Delete", color = MaterialTheme.colorScheme.error) }
        } }
    }
}
