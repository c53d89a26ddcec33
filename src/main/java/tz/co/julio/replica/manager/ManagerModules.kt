package tz.co.julio.replica.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Maps a stored value to the text the form edits. An optional key holding JSON null becomes "",
 * and a boolean becomes "true" only for "true" or "1". A labels array joins as "a, b", and any
 * other null becomes "" rather than "null".
 */
private fun formValue(defaults: JSONObject, f: ManagerField): String {
    if (f.optional && defaults.isNull(f.key)) return ""
    return when (f.type) {
        "boolean" -> (defaults.optString(f.key) in setOf("true", "1")).toString()
        "money" -> money(defaults.optLong(f.key))
        "labels" -> defaults.optJSONArray(f.key)?.let { array ->
            (0 until array.length()).joinToString(", ") { array.optString(it) }
        } ?: ""
        else -> defaults.opt(f.key)?.takeUnless { it == JSONObject.NULL }?.toString() ?: ""
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManagerFormSheet(model: ManagerModel, title: String, path: String, defaults: JSONObject, fields: List<ManagerField>, onSaved: () -> Unit, dismiss: () -> Unit, method: String = "POST", extra: ((JSONObject) -> JSONObject)? = null) {
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    // These are the loaded values that "changed" is measured against. They are keyed on path only,
    // so new defaults for the same path are not re-read.
    val server = remember(path) { fields.associate { it.key to formValue(defaults, it) } }
    val values = remember(path) { mutableStateMapOf<String, String>().apply { putAll(server) } }
    val fieldErrors = remember(path) { mutableStateMapOf<String, String>() }
    var confirm by remember { mutableStateOf(false) }
    var ready by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }
    var conflict by remember { mutableStateOf(false) }
    var refreshRequired by remember { mutableStateOf(false) }; val request = remember { mutableStateOf(UUID.randomUUID().toString()) }; var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    val draftKey = "form:$path"
    // This is rebuilt on every recomposition. base_version lets a restored draft detect that the
    // record moved on, and request_id keeps the same id across restores.
    val snapshot = JSONObject().put("values", JSONObject(values.toMap())).put("base_version", defaults.optLong("version")).put("request_id", request.value)
    val latestDraft = rememberUpdatedState(snapshot)
    // Restores only keys that are still form fields. ready is set even when restoring fails, so
    // autosave still starts and the server values stay editable.
    LaunchedEffect(path) {
        try {
            model.repository.draft(draftKey)?.takeIf { it.has("values") }?.let { draft ->
                val saved = draft.getJSONObject("values")
                fields.forEach { f -> if (saved.has(f.key)) values[f.key] = saved.optString(f.key) }
                // A draft taken from an older version than the one now loaded is flagged as a
                // conflict.
                conflict = draft.optLong("base_version") != defaults.optLong("version")
                request.value = draft.optString("request_id").takeIf { it.isNotBlank() } ?: request.value
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = "The saved draft could not be restored. Current server values are still available." }
        ready = true
    }
    // Keying on the snapshot text restarts the effect on each edit. A draft is written only after
    // 350 ms without changes, for example after typing stops.
    LaunchedEffect(snapshot.toString(), ready) {
        if (ready && !submitted) {
            delay(350)
            model.repository.draft(draftKey, snapshot)
        }
    }
    // The composition scope is already cancelled on dispose, so the last snapshot is saved on the
    // model's scope. submitted blocks this once a save has gone through.
    DisposableEffect(draftKey) { onDispose { if (ready && !submitted) model.scope.launch { model.repository.draft(draftKey, latestDraft.value) } } }
    // The sheet cannot be dismissed while a save is running.
    ModalBottomSheet({ if (!busy) dismiss() }) {
        Column(Modifier.fillMaxWidth().padding(18.dp).imePadding().navigationBarsPadding().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text("Changed fields are highlighted. Your edits remain on this screen until you save them.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            if (refreshRequired) Button(onClick = { busy = true; error = null; scope.launch { runCatching { model.cancelAndRefresh() }.onFailure { error = "Refresh is retrying in the background. Your draft is still saved." }; refreshRequired = false; busy = false } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Refresh after interruption") }
            if (conflict) Text("${defaults.optString("last_modified_by_name", "Another person")} changed this record. Reload before saving, or retry now to keep your edits against the server's current version.", color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            val err = "Review this field"
            fields.forEach { f ->
                val value = values[f.key].orEmpty(); val changed = value != server[f.key].orEmpty(); val fieldError = fieldErrors[f.key] ?: if (f.required && value.isBlank()) err else null
                val changedDescription = if (changed) ". Changed from the loaded value" else ""
                val fieldLabel = "${f.label}$changedDescription${if (f.required) ". Required" else ""}"
                when (f.type) {
                    "boolean" -> Row(Modifier.fillMaxWidth().toggleable(value.toBoolean(), role = Role.Switch) { values[f.key] = it.toString() }.then(if (changed) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = .08f)) else Modifier), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f).padding(10.dp)) {
                            Text(f.label, fontWeight = FontWeight.Medium)
                            if (changed) Text("Changed from the loaded value", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                        }
                        Switch(checked = value.toBoolean(), onCheckedChange = null)
                    }
                    "money" -> MoneyMeaningField(f.label, fieldError) { values[f.key] = it }
                    else -> OutlinedTextField(value, { values[f.key] = it }, Modifier.fillMaxWidth().then(if (changed) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = .08f)) else Modifier).semantics { contentDescription = fieldLabel; if (fieldError != null) error(fieldError) }, label = { Text(f.label) }, supportingText = { Text(if (changed) "Changed from the loaded value" else "Original value retained" ) }, isError = fieldError != null, keyboardOptions = KeyboardOptions(keyboardType = if (f.type == "number") KeyboardType.Number else KeyboardType.Text), minLines = if (f.multiline) 4 else 1)
                }
            }
            // Required fields that are blank block the save, and the first field error is also
            // shown at the top.
            Button(onClick = {
                fieldErrors.clear()
                fields.filter { it.required && values[it.key].orEmpty().isBlank() }.forEach { fieldErrors[it.key] = err }
                error = fieldErrors.values.firstOrNull()
                if (fieldErrors.isNotEmpty()) return@Button
                val changed = fields.mapNotNull { f -> val v = values[f.key].orEmpty(); if (v != server[f.key].orEmpty()) f.key to when (f.type) { "number", "money" -> v.replace(",", "").toLongOrNull() ?: defaults.optLong(f.key); "labels" -> JSONArray(v.split(",").map { it.trim() }.filter { it.isNotBlank() }); "required_text" -> v.trim(); else -> v }; else null }
                val payload = (extra?.invoke(JSONObject(changed.toMap())) ?: JSONObject(changed.toMap())).put("base_version", defaults.optLong("version")).put("request_id", request.value)
                scope.launch {
                    busy = true; error = null
                    try {
                        // Nothing is reset unless the write was queued, so a zero result leaves
                        // the edits and draft in place.
                        if (model.repository.enqueueWrite(method, path, payload) > 0) {
                            // This is set before values are reset, so the snapshot change from the
                            // reset cannot re-save a draft that is being deleted.
                            submitted = true
                            conflict = false
                            values.clear()
                            values.putAll(server)
                            model.repository.deleteDraft(draftKey)
                            model.repository.syncNow(); model.filter()
                            onSaved()
                        }
                    } catch (e: Exception) { error = "The connection changed during saving. Please retry once." } finally { busy = false }
                }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Saving" else "Save") }
        }
    }
    if (confirm) ManagerConfirm(model, { confirm = false; error = "Confirmed. Review and retry saving." }) { confirm = false }
}
