/*
 * Runs a connection check through the manager repository while a checking flag is raised. It
 * stores either the check's result or the failure message in a connection state, and clears the
 * flag afterwards.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun checkManagerConnection(
    model: ManagerModel,
    checking: MutableState<Boolean>,
    connection: MutableState<String>,
) {
    setChecking(checking, true)
    try {
        setConnection(connection, model.repository.checkConnection())
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of appearing as a connection
        // message.
        throw cause
    } catch (cause: Exception) {
        // A null message becomes an empty string in setConnection.
        setConnection(connection, cause.message)
    } finally {
        setChecking(checking, false)
    }
}

private fun setChecking(checking: MutableState<Boolean>, value: Boolean) { checking.value = value }
private fun setConnection(connection: MutableState<String>, value: String?) { connection.value = value.orEmpty() }
