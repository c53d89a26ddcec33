package tz.co.julio.replica.manager

import org.json.JSONObject

/** The answer to a write the local assistant submitted: the server's JSON, or the failure that refused it. */
class ManagerLocalResponse(val json: JSONObject, val failure: ManagerFailure?) {
    /** The server took the write. */
    val ok: Boolean get() = failure == null
    /** The server took it and said it is accepted for review. */
    val accepted: Boolean get() = ok && json.optBoolean("accepted")
}
