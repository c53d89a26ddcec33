package tz.co.julio.replica.manager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import org.json.JSONObject

/**
 * Any exception from action, including a missing challenge string, goes to fail; busy is cleared
 * on every exit path.
 */
internal suspend fun ManagerModel.authenticate(action: suspend () -> JSONObject) {
    try {
        val result = action()
        if (result.optBoolean("mfa_required")) mutable.update { it.copy(challenge = result.getString("challenge")) }
        else {
            mutable.update { it.copy(challenge = null, signedIn = true, workspaces = emptyList(), error = null) }
            refresh()
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of being reported through
        // fail.
        throw error
    } catch (error: Exception) {
        fail(error)
    } finally {
        mutable.update { it.copy(busy = false) }
    }
}
