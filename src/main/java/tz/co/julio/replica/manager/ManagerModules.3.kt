package tz.co.julio.replica.manager

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Helpers for the manager form sheet: field edits, the date and time pickers,
// the date button label and the submit action.
internal fun applyFieldChange(
    values: SnapshotStateMap<String, String>,
    f: ManagerField,
    fieldErrors: SnapshotStateMap<String, String>,
    request: MutableState<String>,
    v: String
) {
    values[f.key] = v
    // Editing a field clears only its own error. Other fields keep theirs until the next submit.
    fieldErrors.remove(f.key)
    // A fresh request id marks the form as changed since the last submit.
    request.value = UUID.randomUUID().toString()
}

// Shows a date picker followed by a time picker and stores the chosen moment as an ISO instant.
internal fun pickDateTime(
    context: Context,
    values: SnapshotStateMap<String, String>,
    f: ManagerField,
    fieldErrors: SnapshotStateMap<String, String>,
    request: MutableState<String>
) {
    // Read once, so both dialogs open at the same current moment.
    val now = ZonedDateTime.now()
    // The picker's month is zero-based, so monthValue is lowered by one here and raised by one in
    // the callback. For example, March is passed as 2.
    DatePickerDialog(
        context,
        { _: DatePicker, year: Int, month: Int, day: Int ->
            TimePickerDialog(
                context,
                { _: TimePicker, hour: Int, minute: Int ->
                    val s = LocalDateTime.of(year, month + 1, day, hour, minute)
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toString()
                    // The local pick is converted through the system zone to a UTC instant, so at
                    // UTC+3 a 14:30 choice is stored as 11:30Z.
                    applyFieldChange(values, f, fieldErrors, request, s)
                },
                now.hour,
                now.minute,
                true
            ).show()
        },
        now.year,
        now.monthValue - 1,
        now.dayOfMonth
    ).show()
}

@Composable
internal fun RowScope.dateButtonLabel(label: String, value: String) {
    // A blank value shows the prompt, so managerDate never receives an empty string.
    Text("$label: ${if (value.isBlank()) "Choose date & time" else managerDate(value)}")
}

internal fun submitForm(
    scope: CoroutineScope,
    fieldErrors: SnapshotStateMap<String, String>,
    fields: List<ManagerField>,
    defaults: JSONObject,
    model: ManagerModel,
    path: String,
    method: String,
    extra: JSONObject.() -> Unit,
    draftKey: String,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    values: SnapshotStateMap<String, String>,
    request: MutableState<String>,
    submitted: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
    refreshRequired: MutableState<Boolean>
) {
    // Returns at once. The submit runs in the scope and stops if the scope is cancelled.
    scope.launch(
        block = managerFormSheetSubmitBlock(
            fieldErrors,
            fields,
            defaults,
            model,
            path,
            method,
            extra,
            draftKey,
            onSaved,
            busy,
            error,
            values,
            request,
            submitted,
            confirm,
            refreshRequired
        )
    )
}
