package tz.co.julio.replica.manager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

/**
 * Each helper reads or writes the state's value at the moment it is called.
 */
private fun readSubmitted(submittedDelegate: MutableState<Boolean>): Boolean = submittedDelegate.value

private fun writeSubmitted(submittedDelegate: MutableState<Boolean>, value: Boolean) {
    submittedDelegate.value = value
}

private fun readConflict(conflictDelegate: MutableState<Boolean>): Boolean = conflictDelegate.value

private fun writeConflict(conflictDelegate: MutableState<Boolean>, value: Boolean) {
    conflictDelegate.value = value
}

private fun readRefreshRequired(refreshRequiredDelegate: MutableState<Boolean>): Boolean =
    refreshRequiredDelegate.value

private fun writeRefreshRequired(refreshRequiredDelegate: MutableState<Boolean>, value: Boolean) {
    refreshRequiredDelegate.value = value
}

private fun readConfirm(confirmDelegate: MutableState<Boolean>): Boolean = confirmDelegate.value

private fun writeConfirm(confirmDelegate: MutableState<Boolean>, value: Boolean) {
    confirmDelegate.value = value
}

private fun readReady(readyDelegate: MutableState<Boolean>): Boolean = readyDelegate.value

private fun writeReady(readyDelegate: MutableState<Boolean>, value: Boolean) {
    readyDelegate.value = value
}

private fun readRequest(requestDelegate: MutableState<String>): String = requestDelegate.value

private fun writeRequest(requestDelegate: MutableState<String>, value: String) {
    requestDelegate.value = value
}

private fun readBusy(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value

private fun writeBusy(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

private fun readError(errorDelegate: MutableState<String>): String = errorDelegate.value

private fun writeError(errorDelegate: MutableState<String>, value: String) {
    errorDelegate.value = value
}

private fun readLatestDraft(latestDraftDelegate: State<JSONObject>): JSONObject = latestDraftDelegate.value

// Keeps the unsent draft once the sheet leaves composition.
private fun draftDisposableEffect(
    model: ManagerModel,
    draftKey: String,
    readyDelegate: MutableState<Boolean>,
    submittedDelegate: MutableState<Boolean>,
    latestDraftDelegate: State<JSONObject>,
    scope: DisposableEffectScope
): DisposableEffectResult = scope.onDispose {
    // Nothing is saved unless ready is set and the draft was not submitted, so disposing early or
    // after a send leaves the stored draft as it was.
    if (readReady(readyDelegate) && !readSubmitted(submittedDelegate)) {
        // The draft is read from State at disposal, so the saved value is the latest one, not the
        // one present when the effect started.
        model.saveDraft(draftKey, readLatestDraft(latestDraftDelegate))
    }
}

/**
 * While busy is set, the dismiss request is dropped rather than queued; another call after busy
 * clears is needed to close.
 */
private fun dismissWhenNotBusy(dismiss: () -> Unit, busyDelegate: MutableState<Boolean>) {
    if (!readBusy(busyDelegate)) dismiss()
}
