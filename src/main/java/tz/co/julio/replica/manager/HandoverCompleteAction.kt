/*
 * Posts a handover completion for the business, sending the entered code with a fresh random
 * request id. The busy flag is held true for the whole call. Any failure message lands in error,
 * and onCompleted runs only on success.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class HandoverCompleteAction(
  private val model: ManagerModel,
  private val business: String,
  private val onCompleted: () -> Unit,
  private val busy: MutableState<Boolean>,
  private val raw: MutableState<String>,
  private val error: MutableState<String?>,
) {
  suspend fun run() {
    busy.value = true
    try {
      model.repository.call("businesses/$business/handover/complete", "POST", JSONObject().put("request_id", UUID.randomUUID().toString()).put("code", raw.value))
      onCompleted()
    } catch (cancelled: CancellationException) {
      // Cancellation is rethrown so the coroutine still stops instead of being shown as an error.
      throw cancelled
    } catch (failure: Exception) {
      error.value = failure.message
    } finally {
      busy.value = false
    }
  }
}
