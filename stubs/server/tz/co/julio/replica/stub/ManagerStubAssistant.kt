// Server replacement for the Manager API, local assistant part: workflow inquiries that the app's local
// assistant structures on the phone (a listing and a quantity, with notes), kept in memory for the
// owner's review under the client id they were sent with (applied once) and recorded in the activity.
package tz.co.julio.replica.stub

import java.time.Instant
import org.json.JSONObject

class StubAssistant(private val state: StubState, private val workspace: StubWorkspace) {
    private val inquiries = HashMap<String, MutableList<JSONObject>>()
    private var sequence = 0L

    /** A new inquiry for owner review; repeated with the same client id it gets the first answer. */
    fun inquiry(session: Session, business: String, body: JSONObject): JSONObject {
        workspace.access(session, business, null)
        val clientId = body.optString("client_id").trim()
        if (clientId.isEmpty()) throw StubError(422, "The inquiry needs its client id.", mapOf("client_id" to "Send a client id."))
        val list = inquiries.getOrPut(business) { mutableListOf() }
        list.firstOrNull { it.optString("client_id") == clientId }?.let { return JSONObject().put("accepted", true).put("inquiry", it) }
        val product = body.optString("product_id").takeIf { it.isNotBlank() }?.let { id ->
            workspace.rows(business, "products").firstOrNull { it.optString("id") == id } ?: throw StubError(422, "This listing was not found.", mapOf("product_id" to "Choose a listing of this business."))
        }
        val quantity = body.optString("quantity").trim().toIntOrNull()?.takeIf { it in 1..1000 }
            ?: throw StubError(422, "The quantity must be a whole number from 1 to 1000.", mapOf("quantity" to "1 to 1000."))
        val notes = body.optString("notes").trim()
        if (notes.length > 3000) throw StubError(422, "The notes are too long.", mapOf("notes" to "Up to 3000 characters."))
        val name = state.account(session.user).name
        val inquiry = JSONObject().put("id", "wi${++sequence}").put("client_id", clientId).put("product_id", product?.optString("id") ?: JSONObject.NULL)
            .put("quantity", quantity).put("notes", notes).put("state", "pending_review").put("created_by", name).put("created_at", Instant.now().toString())
        list.add(inquiry)
        state.addActivity(business, "workflow_inquiry", "$name sent a workflow inquiry for ${product?.optString("title") ?: "a listing to choose"} (quantity $quantity).")
        return JSONObject().put("accepted", true).put("inquiry", inquiry)
    }
}
