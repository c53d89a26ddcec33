/*
 * Click handler that launches retryMedia in the supplied coroutine scope and hands it the shared
 * data and error states. Because the work runs there, the click returns at once.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class ManagerStorageRetryAction(
    private val scope: CoroutineScope,
    private val model: ManagerModel,
    private val media: JSONObject,
    private val businessId: String,
    private val data: MutableState<JSONObject?>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch { retryMedia(model, media, businessId, data, error) }
    }
}
