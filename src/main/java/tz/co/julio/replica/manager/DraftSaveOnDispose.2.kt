package tz.co.julio.replica.manager

import androidx.compose.runtime.DisposableEffectResult
import org.json.JSONObject

/**
 * Saves the draft only if the form became ready and was never submitted.
 */
private class DraftSaveOnDispose(
    val ready: androidx.compose.runtime.MutableState<Boolean>,
    val submitted: androidx.compose.runtime.MutableState<Boolean>,
    val latestDraft: androidx.compose.runtime.State<JSONObject>,
    val model: ManagerModel,
    val draftKey: String,
) : DisposableEffectResult { override fun dispose() { if (ready.value && !submitted.value) model.saveDraft(draftKey, latestDraft.value) } }
