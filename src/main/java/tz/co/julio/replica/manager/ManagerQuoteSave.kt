/*
 * Submits a quote sheet to the business's quotations endpoint, reusing the prepared payload and
 * its request id until thread, lines, days or notes change. The sheet is saved as a draft before
 * the call. On success, the sheet draft and the business workflow draft are overwritten with empty
 * objects.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveQuoteSheet(
    model: ManagerModel,
    draftKey: String,
    b: JSONObject,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    days: MutableState<String>,
    thread: MutableState<String>,
    lines: MutableState<List<JSONObject>>,
    notes: MutableState<String>,
    wire: MutableState<JSONObject?>,
    wireSignature: MutableState<String>,
    request: MutableState<String>,
    product: MutableState<String>,
    variant: MutableState<String>,
    quantity: MutableState<String>,
    price: MutableState<String>,
    submitted: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // Non-numeric text throws NumberFormatException and values outside 1..90 throw
        // IllegalArgumentException; the catch turns either into the error message.
        val validDays = days.value.toLong()
        require(validDays in 1..90)
        val signature = JSONObject().put("thread", thread.value).put("items", JSONArray(lines.value)).put("days", validDays).put("notes", notes.value).toString()
        // A new request id is issued only when the quote content changed since the last prepared payload
        if (wire.value == null || wireSignature.value != signature) {
            request.value = UUID.randomUUID().toString()
            wire.value =
                JSONObject().put("request_id", request.value).put("thread_id", thread.value).put("items", JSONArray(lines.value)).put(
                    "expires_at",
                    Instant.now().plusSeconds(86_400L * validDays).toString(),
                ).put("notes", notes.value)
            wireSignature.value = signature
        }
        model.repository.draft(draftKey, quoteSnapshot(thread, lines, product, variant, quantity, price, notes, days, request, wire, wireSignature))
        model.repository.call("businesses/${b.getString("id")}/quotations", "POST", wire.value)
        submitted.value = true
        model.repository.draft(draftKey, JSONObject())
        model.repository.draft("workflow:${b.getString("id")}", JSONObject())
        onSaved()
    } catch (caught: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing it as a sheet error.
        if (caught is CancellationException) throw caught
        error.value = caught.message
    } finally {
        busy.value = false
    }
}
