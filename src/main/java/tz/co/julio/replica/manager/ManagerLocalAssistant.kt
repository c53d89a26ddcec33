/*
 * Builds an offline assistant screen for one business. On entry it loads the cached conversations
 * and listings the role may read, and picking a conversation loads its messages, which feed a
 * local summary. Shared Compose state links the sections: the language choice steers reply text,
 * dictation and read-back, and the draft text feeds the workflow preview but is overwritten by
 * listing copy. A non-null workflow suggestion opens a review dialog. Saves and submissions go
 * through the repository's local submission and report into one error line and one notice line.
 */
package tz.co.julio.replica.manager

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException
import tz.co.julio.replica.PhIcons

@Composable
fun ManagerLocalAssistant(model: ManagerModel, b: JSONObject, open:(String)->Unit) {
    // Every repository path below is built under this prefix from the business id, so all reads
    // and writes stay scoped to the business passed in.
    val scope = rememberCoroutineScope(); val base="businesses/${b.getString("id")}"
    val businessId=b.optString("id"); val threads = remember{ mutableStateOf<List<JSONObject>>(emptyList()) }; val products = remember{ mutableStateOf<List<JSONObject>>(emptyList()) }
    val thread = remember{ mutableStateOf("") }; val messages = remember{ mutableStateOf<List<LocalBusinessMessage>>(emptyList()) }
    val draft = remember{ mutableStateOf("") }; val title = remember{ mutableStateOf("") }; val language = remember{ mutableStateOf("en") }
    val error = remember{ mutableStateOf<String?>(null) }; val notice = remember{ mutableStateOf<String?>(null) }; val workflow = remember{ mutableStateOf<LocalWorkflowDraft?>(null) }
    // Keyed on the business id, so both lists reload when a different business is shown. Each list
    // is fetched only if the role holds the matching read permission and otherwise stays empty.
    // Cancellation is rethrown so leaving the screen stops the load quietly, while any other
    // failure only fills the error line.
    LaunchedEffect(businessId) { try { if(b.canManage("inbox.read")) threads.value=objects(model.repository.cached("$base/threads").first,"threads"); if(b.canManage("catalog.read")) products.value=objects(model.repository.cached("$base/products").first,"products") } catch(e:CancellationException){throw e} catch(e:Exception){error.value=e.message} }
    // Messages are cleared before each load, so the previous conversation never shows under a new
    // choice, and an empty choice leaves the list empty. A body read back as the text "null"
    // becomes an empty body, so a message with body null shows as blank text.
    LaunchedEffect(thread.value){ messages.value = emptyList(); if(thread.value.isNotBlank()) try { messages.value = objects(model.repository.cached("$base/threads/${thread.value}").first,"messages").map{LocalBusinessMessage(it.optString("side"), it.optString("body").takeIf{value->value!="null"}.orEmpty())} } catch(e:CancellationException){throw e} catch(e:Exception){error.value=e.message} }
    LazyColumn(contentPadding=PaddingValues(20.dp), verticalArrangement=Arrangement.spacedBy(16.dp)) { item { ManagerSection("Local assistant","Works on this phone without an online model") }; item { Text("Suggestions are drafts only. Review everything before it is saved or sent.", color=ManagerMuted, style=MaterialTheme.typography.bodySmall) }
        item { ManagerChoice("Language",language.value,listOf("en" to "English","sw" to "Kiswahili")){language.value=it} }
        // The leading "" option lets the user deselect a conversation, which hides the summary and
        // disables both reply buttons.
        if(b.canManage("inbox.read")) item { ManagerPanel{ ManagerSection("Conversation brief","Only records your role can access"); ManagerChoice("Conversation",thread.value,listOf("" to "Choose conversation")+threads.value.map{it.getString("id") to it.getString("name")}){thread.value=it}; if(thread.value.isNotBlank()) ManagerAssistantEngine.summary(messages.value).forEach{Text(it, style=MaterialTheme.typography.bodyMedium)} } }
        // The button is enabled only when a conversation is chosen, so the message path never ends
        // in an empty thread id. The reply text is generated again at click time from the current
        // language rather than taken from the text shown.
        if(b.canManage("inbox.write")) item { ManagerPanel{ ManagerSection("Prepare a thoughtful reply","Review and edit in the composer before sending"); Text(ManagerAssistantEngine.reply(language.value), style=MaterialTheme.typography.bodyMedium); OutlinedButton(onClick={scope.launch { try { val response=model.repository.submitLocal("$base/threads/${thread.value}/messages", JSONObject().put("body", ManagerAssistantEngine.reply(language.value))); if(response.ok) notice.value="Draft saved for review. It will not contact a customer automatically." else error.value=model.repository.describe(response) } catch(e:Exception){error.value=e.message} }}, enabled=thread.value.isNotBlank()){Text("Save reply draft") } } }
        // The state holders themselves are passed rather than their values, so the helper reads
        // the current thread and language and can write the notice or error.
        if(b.canManage("inbox.write")) item { OutlinedButton(onClick={scope.launch { appendLocalDraftReply(model,thread,language,notice,error) }}, enabled=thread.value.isNotBlank()){Text("Append reply to conversation draft")} }
        // Typed and dictated text share the same 3000-character cap, and dictation replaces the
        // draft rather than appending to it. Each preview pairs listing ids with titles, so a
        // match can carry both the id for submission and the title for review.
        item { ManagerPanel{ ManagerSection("Shape an idea","Type or dictate. You always review the result."); ManagerInput("Your instruction or notes",draft.value,{draft.value=it.take(3000)},4); ManagerVoiceInput(language.value,{draft.value=it.take(3000)},{error.value=it}); OutlinedButton(onClick={workflow.value=ManagerAssistantEngine.workflow(draft.value, products.value.map{it.getString("id") to it.getString("title")})}, enabled=draft.value.isNotBlank()){Text("Preview structured workflow")} } }
        // The organized copy overwrites the draft field, so any instruction typed there is
        // replaced. The title is capped at 160 characters.
        if(b.canManage("catalog.write")) item { ManagerPanel{ ManagerSection("Listing copy","Organize your supplied facts without inventing claims"); ManagerInput("Listing title",title.value,{title.value=it.take(160)}); OutlinedButton(onClick={try { draft.value=ManagerAssistantEngine.listing(title.value,b.optString("category"),draft.value); notice.value="Copy organized locally. Review it before pasting into a listing." } catch(e:Exception){error.value=e.message}}, enabled=title.value.isNotBlank()){Text("Organize listing copy") } } }
        // Error and notice are added as the last list items, so they appear below every section.
        error.value?.let{item{Text(it, color=MaterialTheme.colorScheme.error)}}; notice.value?.let{item{Text(it,color=ManagerGreen)}}
    }
    // The dialog stays open while a suggestion exists. Each button clears it first, closing the
    // dialog at once, and the captured suggestion is still used by the launched work. When no
    // quantity was found the inquiry sends "1"; a quantity of 3 sends "3". Only an accepted
    // response navigates to "messages" and sets the notice.
    workflow.value?.let{ suggestion ->
        AlertDialog(onDismissRequest={workflow.value=null}, title={Text("Review workflow")}, text={ Column(verticalArrangement=Arrangement.spacedBy(12.dp)) { Text("Intent: ${suggestion.intent}"); Text("Quantity: ${suggestion.quantity ?: "Choose manually"}"); Text("Listing: ${suggestion.productTitle ?: "No unique match · choose manually"}"); Text("No prices, stock or customer promises were inferred.", color=ManagerMuted, style=MaterialTheme.typography.bodySmall); ManagerLocalReadback(language.value,"${suggestion.intent}. ${suggestion.quantity ?: "Choose quantity manually"}. ${suggestion.productTitle ?: "Choose listing manually"}. Review before submitting."); TextButton(onClick={workflow.value=null;scope.launch { try { saveWorkflowSuggestion(model,b,suggestion,open,draft,notice) } catch(e:Exception){error.value=e.message} }}){Text("Save suggestion on this phone")} } }, confirmButton={TextButton(onClick={workflow.value=null;scope.launch { try { val response=model.repository.submitLocal("$base/workflow-inquiries", JSONObject().put("product_id", suggestion.productId).put("quantity", suggestion.quantity?.toString().orEmpty().ifBlank{"1"}).put("notes","Locally structured request; owner approval required.")); if(response.accepted){open("messages"); notice.value="Inquiry accepted for owner review and to-do tracking."} else error.value=model.repository.describe(response) } catch(e:Exception){error.value=e.message} }}){Text("Submit inquiry")} }, dismissButton={TextButton(onClick={workflow.value=null}){Text("Cancel")}})
    }
}

/**
 * Reads the given text aloud with an offline text-to-speech voice for the chosen language. The
 * button stays disabled until engine setup has succeeded and such a voice exists.
 */
@Composable
private fun ManagerLocalReadback(language:String, text:String) {
    val context=LocalContext.current
    val ready=remember{mutableStateOf(false)}
    val available=remember{mutableStateOf(false)}
    val engine=remember{TextToSpeech(context){status-> ready.value=status==TextToSpeech.SUCCESS}}
    // Runs again when setup finishes or the language changes. It picks the first voice that needs
    // no network and whose locale language equals the code, such as "sw". If the voice list is
    // null or nothing matches, read-back stays unavailable.
    LaunchedEffect(ready.value,language){ if(ready.value) { val voice=engine.voices?.firstOrNull{!it.isNetworkConnectionRequired && it.locale.language==language}; available.value=voice!=null; voice?.let{engine.voice=it} } }
    DisposableEffect(engine){ManagerLocalReadbackDisposable(engine)}
    // QUEUE_FLUSH drops any speech still playing, so repeated taps restart the reading instead of
    // queueing copies.
    OutlinedButton(onClick={engine.speak(text,TextToSpeech.QUEUE_FLUSH,null,"manager-local-review")}, enabled=available.value){Text("Read before approval")}
    // Shown only after setup succeeded, so it reports a missing voice rather than an engine that
    // is still starting.
    if(ready.value && !available.value) Text("No offline voice installed for this language. Read the interpretation above; no online voice is used.", color=ManagerMuted, style=MaterialTheme.typography.bodySmall)
}
/**
 * Dictation through the on-device recognizer only. It is enabled on API level 31 (S) or later and
 * only when on-device recognition is reported available. Results and errors go to the given
 * callbacks.
 */
@Composable
fun ManagerVoiceInput(language:String, result:(String)->Unit, error:(String)->Unit) {
    val context=LocalContext.current; val listening=remember{mutableStateOf(false)}
    val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
    // Holding the callbacks in updated state lets the listener, attached once, call the latest
    // lambdas without recreating the recognizer.
    val currentResult=rememberUpdatedState(result); val currentError=rememberUpdatedState(error)
    // Created once per composition with the same condition as the support check. It stays null
    // when unsupported, which makes start a no-op.
    val recognizer=remember{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) SpeechRecognizer.createOnDeviceSpeechRecognizer(context) else null}
    DisposableEffect(recognizer) {
        recognizer?.setRecognitionListener(ManagerVoiceInputListener(listening, currentError, currentResult))
        ManagerSpeechRecognizerDisposable(recognizer) }
    fun start() { if(recognizer==null) return; try {
        // Swahili maps to "sw-TZ" and any other code to "en-US". The listening flag is set only
        // after startListening returns without throwing.
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE,if(language=="sw")"sw-TZ" else "en-US").putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,true)); listening.value=true
    } catch (_: Exception) { listening.value=false; currentError.value("On-device recognition is unavailable. Please type instead.") } }
    // Each tap while idle asks for the microphone permission. Listening starts only when it is
    // granted; otherwise a message points to text input.
    val permission=rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){ if(it) start() else currentError.value("Microphone permission was not granted. Text input is still available.") }
    // While listening, the same button cancels recognition and resets the flag locally instead of
    // asking for permission again.
    Column { OutlinedButton(onClick={ if(listening.value){recognizer?.cancel();listening.value=false} else permission.launch(Manifest.permission.RECORD_AUDIO) }, enabled=supported){ Icon(PhIcons.regular.mic,null,modifier=Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(if(listening.value)"Stop listening" else "Dictate on-device") }; if(!supported) Text("On-device speech recognition is unavailable on this phone. Use text input.", color=ManagerMuted, style=MaterialTheme.typography.bodySmall) } }
