/*
 * Saves a workflow suggestion as a local draft keyed by the workflow id. When the intent is a
 * quotation and b allows orders.write, it then opens the new-quotation screen.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * A null quantity or product id is stored as JSONObject.NULL, so those keys are still present.
 * getString throws if b has no id.
 */
suspend fun saveWorkflowSuggestion(model: ManagerModel, b: JSONObject, draft: LocalWorkflowDraft, onOpen: (String) -> Unit, input: MutableState<String>, notice: MutableState<String?>) { model.repository.draft("workflow:${b.getString("id")}", JSONObject().put("intent", draft.intent).put("quantity", draft.quantity ?: JSONObject.NULL).put("product_id", draft.productId ?: JSONObject.NULL).put("notes", input.value)); notice.value = "Workflow suggestion saved on this phone. It has not been submitted."; if(draft.intent=="quotation" && canManage(b,"orders.write")) onOpen("quotations:new") }
