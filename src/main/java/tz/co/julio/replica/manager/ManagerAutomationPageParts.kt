/*
 * Loads a path's cached JSON and cached flag from the model's repository into Compose state
 * holders, or records the failure message instead. The problem item's retry action and the create
 * action each launch this same load on a caller-supplied scope, so they write into the same shared
 * data, cached and error states.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Loads the cached data for the automation page and stores the result, or the failure message, in the page state.
internal suspend fun managerAutomationPageLoad(
    model: ManagerModel,
    path: String,
    data: MutableState<JSONObject>,
    cached: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val loaded =
        try {
            // The result is a pair: the first value is the JSON, the second is the cached flag.
            model.repository.cached(path)
        } catch (loadError: CancellationException) {
            throw loadError
        } catch (loadError: Exception) {
            error.value = loadError.message
            // Returning early keeps the previous data and cached values on screen.
            return
        }
    try {
        data.value = loaded.first
        cached.value = loaded.second
        // The error is cleared only after both values are set.
        error.value = null
    } catch (applyError: CancellationException) {
        throw applyError
    } catch (applyError: Exception) {
        error.value = applyError.message
    }
}

@Composable
private fun LazyItemScope.managerAutomationPageItem(
    problem: String,
    scope: CoroutineScope,
    model: ManagerModel,
    path: String,
    data: MutableState<JSONObject>,
    cached: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    ManagerProblem(
        problem,
        remember(scope, model, path) { { launchRefresh(scope, model, path, data, cached, error) } },
    )
}

private fun launchRefresh(
    scope: CoroutineScope,
    model: ManagerModel,
    path: String,
    data: MutableState<JSONObject>,
    cached: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    scope.launch {
        managerAutomationPageLoad(
            model,
            path,
            data,
            cached,
            error,
        )
    }
}

private fun launchCreate(
    scope: CoroutineScope,
    creating: MutableState<Boolean>,
    model: ManagerModel,
    path: String,
    data: MutableState<JSONObject>,
    cached: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The creating flag drops as soon as the load is launched, not when it finishes.
    creating.value = false
    scope.launch {
        managerAutomationPageLoad(
            model,
            path,
            data,
            cached,
            error,
        )
    }
}
