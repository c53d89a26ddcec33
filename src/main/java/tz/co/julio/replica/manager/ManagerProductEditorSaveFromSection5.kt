/*
 * Passes its twenty-six arguments straight to ManagerProductEditorSave in declaration order. Its
 * signature matches the Section14 entry point, so both routes run the same save with the same
 * shared editor state.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

/**
 * Any change to the parameter order of ManagerProductEditorSave must also be made here. The
 * compiler cannot catch a mix-up between same-typed holders such as title and description, or
 * between flags such as busy and preview.
 */
internal suspend fun managerProductEditorSaveFromSection5(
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
