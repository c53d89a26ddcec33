/*
 * Serves as a Compose disposal result that saves the latest draft under draftKey when the effect
 * ends, but only once it has loaded and has not been submitted.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import org.json.JSONObject

internal class DraftSaveOnDispose(
    private val model: ManagerModel,
    private val draftKey: String,
    private val loaded: MutableState<Boolean>,
    private val submitted: MutableState<Boolean>,
    private val latestDraft: State<JSONObject>,
) : DisposableEffectResult {
    /**
     * The State values are read at dispose time, so the newest draft is saved.
     */
    override fun dispose() { if (loaded.value && !submitted.value) model.saveDraft(draftKey, latestDraft.value) }
}
