/*
 * Loads a product template into the editor by handing every editor state holder, the original
 * product and the template to ManagerProductEditorRestore. Afterwards it forces the product state
 * to "draft", empties the media list and posts a review message. These writes come after the
 * restore call, so they win over any state or media that call sets.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun managerProductEditorRestoreTemplate(
    model: ManagerModel,
    business: String,
    titleDelegate: MutableState<String>,
    descriptionDelegate: MutableState<String>,
    categoryDelegate: MutableState<String>,
    kindDelegate: MutableState<String>,
    priceDelegate: MutableState<String>,
    saleDelegate: MutableState<String>,
    collectionDelegate: MutableState<String>,
    minutesDelegate: MutableState<String>,
    stateDelegate: MutableState<String>,
    inquiryDelegate: MutableState<Boolean>,
    original: JSONObject,
    variantsDelegate: MutableState<List<JSONObject>>,
    mediaDelegate: MutableState<List<JSONObject>>,
    requestDelegate: MutableState<String>,
    template: JSONObject,
    messageDelegate: MutableState<String?>
) {
    // messageDelegate is the only parameter not passed on here, so the template notice is written
    // only after restoring finishes.
    ManagerProductEditorRestore(
        model,
        business,
        titleDelegate,
        descriptionDelegate,
        categoryDelegate,
        kindDelegate,
        priceDelegate,
        saleDelegate,
        collectionDelegate,
        minutesDelegate,
        stateDelegate,
        inquiryDelegate,
        original,
        variantsDelegate,
        mediaDelegate,
        requestDelegate,
        template
    )
    // A loaded template always starts as a draft without media
    stateDelegate.value = "draft"
    mediaDelegate.value = emptyList()
    // This text asks the user to record stock before publishing.
    messageDelegate.value = "Template loaded. Review details and record stock before publishing."
}
