/*
 * Forwards all of its arguments, unchanged and in the same order, to ManagerProductEditorSave and
 * adds no logic of its own. Saving, validation, field errors and the busy, stale, preview and
 * submitted flags are all handled by that call.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

/**
 * Every argument is passed by position, and ten parameters share the type MutableState<String>.
 * Swapping two of them, for example price and sale, would still compile but would send each value
 * to the wrong field.
 */
internal suspend fun managerProductEditorSaveFromSection14(
    model: ManagerModel,
    business: String,
    id: String,
    draftKey: String,
    onSaved: () -> Unit,
    fieldErrors: SnapshotStateMap<String, String>,
    staleDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    titleDelegate: MutableState<String>,
    categoryDelegate: MutableState<String>,
    priceDelegate: MutableState<String>,
    saleDelegate: MutableState<String>,
    kindDelegate: MutableState<String>,
    minutesDelegate: MutableState<String>,
    variantsDelegate: MutableState<List<JSONObject>>,
    busyDelegate: MutableState<Boolean>,
    requestDelegate: MutableState<String>,
    descriptionDelegate: MutableState<String>,
    stateDelegate: MutableState<String>,
    inquiryDelegate: MutableState<Boolean>,
    collectionDelegate: MutableState<String>,
    mediaDelegate: MutableState<List<JSONObject>>,
    original: JSONObject,
    messageDelegate: MutableState<String?>,
    previewDelegate: MutableState<Boolean>,
    submittedDelegate: MutableState<Boolean>
) { ManagerProductEditorSave(model, business, id, draftKey, onSaved, fieldErrors, staleDelegate, errorDelegate, titleDelegate, categoryDelegate, priceDelegate, saleDelegate, kindDelegate, minutesDelegate, variantsDelegate, busyDelegate, requestDelegate, descriptionDelegate, stateDelegate, inquiryDelegate, collectionDelegate, mediaDelegate, original, messageDelegate, previewDelegate, submittedDelegate) }
