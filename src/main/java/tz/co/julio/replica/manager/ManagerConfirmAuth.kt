/*
 * Sends the entered password and optional MFA code to auth/confirm; on success it clears both
 * fields and calls onConfirmed, otherwise it stores the failure message in error.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun managerConfirmAuth(
    model: ManagerModel,
    onConfirmed: () -> Unit,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    mfa: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // A blank MFA code becomes null, which org.json's put treats as leaving mfa_code out.
        model.repository.call("auth/confirm", "POST", JSONObject().put("password", password.value).put("mfa_code", mfa.value.ifBlank { null }))
        password.value = ""
        mfa.value = ""
        onConfirmed()
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as an error.
        throw cancelled
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
