package tz.co.julio.replica.manager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

// Keeps an unsent new quote as a draft when the sheet leaves the composition
class ManagerQuoteDraftDisposable(
    private val original: JSONObject?,
    private val model: ManagerModel,
    private val draftKey: String,
    private val restored: MutableState<Boolean>,
    private val submitted: MutableState<Boolean>,
    private val latest: State<JSONObject>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only a new quote is kept, only after the restore finished so an empty start state cannot
        // overwrite the draft, and never after a successful submit.
        if (original == null && restored.value && !submitted.value) model.saveDraft(draftKey, latest.value)
    }
}
