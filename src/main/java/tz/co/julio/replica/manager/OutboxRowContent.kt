/*
 * Draws one outbox row with its file name, its state, any error, and Resume and Discard buttons.
 * Each button launches repository work in the given scope and then re-reads the pending list into
 * the shared rows state. Resume also reports its outcome through the shared error state.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
internal fun ColumnScope.OutboxRowContent(
    row: ManagerPending,
    scope: CoroutineScope,
    model: ManagerModel,
    rows: MutableState<List<ManagerPending>>,
    error: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Shows only the last path segment, so "a/b/c.txt" shows "c.txt"; a path without '/' shows
        // whole.
        Text(row.path.substringAfterLast('/'))
        // Underscores become spaces, so "NOT_SENT" displays as "NOT SENT".
        Text(row.state.replace('_', ' '))
        row.error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
            )
        }
        Row {
            TextButton(
                onClick = remember(scope, model, row) {
                    { resumePending(scope, model, row, rows, error) }
                },
                content = { Text("Resume") },
            )
            TextButton(
                // Drops the pending entry, then reloads the outbox list.
                onClick = remember(scope, model, row) {
                    {
                        scope.launch {
                            model.repository.removePending(row.id)
                            loadOutbox(model, rows)
                        }
                    }
                },
                content = { Text("Discard") },
            )
        }
    }
}

/** Reads this session's queued actions into rows. */
internal suspend fun loadOutbox(model: ManagerModel, rows: MutableState<List<ManagerPending>>) {
    rows.value = model.repository.pending()
}

/** Resume: the row is queued again and the outbox flushed now (the worker retries what stays); then the list is read again. */
internal fun resumePending(scope: CoroutineScope, model: ManagerModel, row: ManagerPending, rows: MutableState<List<ManagerPending>>, error: MutableState<String?>) {
    scope.launch {
        // Clears the earlier message so a stale error does not outlive a new attempt.
        error.value = null
        try {
            model.repository.retryPending(row.id)
            // A false flush result sets a waiting message rather than an exception text.
            if (!model.repository.flush()) error.value = "Still waiting for a connection; it will be sent when Manager is reachable."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure shows its message; a null message leaves the error empty.
            error.value = e.message
        }
        // Runs after success or a caught failure alike, so the list shows what the retry left.
        loadOutbox(model, rows)
    }
}
