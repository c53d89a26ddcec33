package tz.co.julio.replica.manager

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

// Body of the form sheet: the section header, the conflict panel, one control per field,
// the error and refresh notices, the busy bar and the save button.
@Composable
private fun ColumnScope.ManagerFormSheet(
    title: String,
    fields: List<ManagerField>,
    scope: CoroutineScope,
    fieldErrors: SnapshotStateMap<String, String>,
    values: SnapshotStateMap<String, String>,
    defaults: JSONObject,
    model: ManagerModel,
    path: String,
    method: String,
    extra: (JSONObject) -> Unit,
    draftKey: String,
    onSaved: () -> Unit,
    conflict: MutableState<Boolean>,
    server: Map<String, String>,
    request: MutableState<String>,
    context: Context,
    error: MutableState<String?>,
    refreshRequired: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    confirm: MutableState<Boolean>
) {
    Column(
        Modifier.fillMaxWidth().fillMaxHeight(0.92f).verticalScroll(rememberScrollState()).imePadding().navigationBarsPadding().padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
    ManagerSection(title, "Your work is saved on this phone while you edit.")
    if (conflict.value) ManagerPanel {
        Text("This record changed since your draft.", style = MaterialTheme.typography.titleMedium)
        // Only fields whose draft value differs from the server record
        fields.filter { values[it.key] != server[it.key] }.forEach { field ->
            Text(field.label, style = MaterialTheme.typography.labelLarge)
            Text("Current: ${server[field.key] ?: ""}", color = ManagerMuted, style = MaterialTheme.typography.bodySmall)
            Text("Your draft: ${values[field.key] ?: ""}", style = MaterialTheme.typography.bodySmall)
        }
        // A fresh key, so this save is not sent under the key of the attempt that conflicted.
        OutlinedButton(onClick = { conflict.value = false; request.value = UUID.randomUUID().toString() }) { Text("Save intentionally with my draft") }
        // Clearing first drops draft keys that the server record lacks.
        TextButton(onClick = { values.clear(); values.putAll(server); conflict.value = false; request.value = UUID.randomUUID().toString() }) { Text("Use latest server record") }
    }
    fields.forEach { field ->
        fun change(v: String) { fieldErrors.remove(field.key); request.value = UUID.randomUUID().toString(); values[field.key] = v }
        val value = values[field.key] ?: ""; val label = field.label + if (field.optional) " · optional" else " *"
        when (field.type) {
            "choice", "user" -> ManagerChoice(label, value, if (field.optional) listOf("" to "None") + field.choices else field.choices) { change(it) }
            "boolean" -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The switch stores "true" or "false" as text. Any other value shows as off.
                Text(field.label, Modifier.weight(1f).padding(top = 12.dp)); Switch(value == "true", { change(it.toString()) })
            }
            "datetime" -> OutlinedButton({ DatePickerDialog(context, { _, y, m, d -> TimePickerDialog(context, { _, h, min -> change("$y-${(m + 1).toString().padStart(2, '0')}-${d.toString().padStart(2, '0')} ${h.toString().padStart(2, '0')}:${min.toString().padStart(2, '0')}") }, 12, 0, false).show() }, 2026, 0, 1).show() }, Modifier.fillMaxWidth()) { Text(if (value.isBlank()) label else "$label: $value") }
            else -> ManagerInput(label, value, { change(it) }, if (field.type == "longtext") 4 else 1, fieldErrors[field.key], field.type == "money")
        }
        // These controls get no error argument, so their error is shown here. Other field types
        // pass fieldErrors to ManagerInput.
        if(field.type in listOf("choice","user","datetime")) fieldErrors[field.key]?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (refreshRequired.value) Text("Your draft is saved. Close and reopen this record to compare the latest server values before retrying.", color = ManagerMuted, style = MaterialTheme.typography.bodySmall)
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    val canSave = ready.value && !busy.value && !conflict.value && !refreshRequired.value
    Button(onClick = { submitted.value = true; scope.launch {
        val validation = validateManagerFields(fields, values.toMap())
        fieldErrors.clear(); fieldErrors.putAll(validation)
        // Validation runs before confirm is armed, so invalid input never reaches the confirm
        // step.
        if (validation.isNotEmpty()) return@launch
        // With valid fields, the first press only arms confirm and a second press sends the
        // request. confirm is cleared again after every attempt.
        if(!confirm.value){confirm.value=true; return@launch}; busy.value = true; error.value = null
        // Copies defaults through a string round-trip so repeated saves never mutate the shared
        // object. Each field is then written, with a null coercion sent as an explicit JSON null
        // rather than left out. extra runs last, so it can override any field value.
        val body=JSONObject(defaults.toString()).apply { fields.forEach { f -> put(f.key, coerceManagerValue(f, values[f.key].orEmpty()) ?: JSONObject.NULL) } }.also(extra)
        // The idempotency key goes only with POST. Because every edit replaces request.value, a
        // retry with unchanged values reuses the same key. The draft is removed only after save
        // returns without throwing.
        runCatching { ManagerRepository.save(model, path, method, body, idempotencyKey = request.value.takeIf { method == "POST" }); ManagerStore.removeDraft(draftKey); onSaved() }
        .onFailure {
        when {
          // A 409 sets refreshRequired, which keeps canSave false until the sheet is reopened.
          it is ManagerException && it.status == 409 -> {
            error.value = it.message
            refreshRequired.value = true
          }

          else ->
            error.value = it.message
              .orEmpty()
              .ifBlank { "Could not save right now." }
        }
            }
        .also { busy.value = false; confirm.value=false } } }, Modifier.fillMaxWidth().height(52.dp), enabled = canSave) { Text("Save changes") }
    Text("Changes take effect only after server confirmation. Payment records remain manual.", color = ManagerMuted, style = MaterialTheme.typography.labelSmall)
    }
}
