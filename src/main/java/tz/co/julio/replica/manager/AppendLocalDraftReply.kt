/*
 * Builds a reply with ManagerAssistantEngine for the chosen language and appends it to the stored
 * draft for one thread, reporting through notice or error.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * A missing draft or body counts as empty text. Cancellation is rethrown so coroutine cancellation
 * still propagates, and any other failure only sets error.
 */
suspend fun appendLocalDraftReply(model: ManagerModel, thread: MutableState<String>, language: MutableState<String>, notice: MutableState<String?>, error: MutableState<String?>) { try { val reference="thread:${thread.value}"; val existing=model.repository.draft(reference)?.optString("body").orEmpty(); model.repository.draft(reference,JSONObject().put("body",ManagerAssistantEngine.appendDraft(existing,ManagerAssistantEngine.reply(language.value)))); notice.value="Reply appended to this conversation's encrypted draft. Open the Inbox to review and send." } catch(e:CancellationException){throw e}catch(e:Exception){ error.value=e.message } }
