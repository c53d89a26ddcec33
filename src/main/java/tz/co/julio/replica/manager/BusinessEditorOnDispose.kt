/*
 * Writes the draft of a new business to the model when the Compose effect that owns it is
 * disposed.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

internal class BusinessEditorOnDispose(
    private val id: String?,
    private val model: ManagerModel,
    private val key: String,
    private val ready: MutableState<Boolean>,
    private val latestDraft: State<JSONObject>
) : DisposableEffectResult {
    override fun dispose() {
        // The draft is skipped after saveBusiness creates the business, because that call clears
        // ready and empties the stored draft.
        if (id == null && ready.value) model.saveDraft(key, latestDraft.value)
    }
}
