/*
 * Provides a shared record form sheet and a screen that lists and edits the records of one manager
 * module. ManagerOperationsScreen fetches a module's page through model.repository.cached and
 * keeps rows, the paging cursor and an offline flag in Compose state. It opens a sheet for the
 * selected or new record, and for six modules it builds a ManagerField list and hands a copy of
 * the record to ManagerFormSheet. ManagerFormSheet keeps its state in a ManagerFormSave, restores
 * it first, then saves the draft after a pause in editing and again when it leaves composition,
 * until submitted is set. Every field edit, including the two-step date-time picker, ends in
 * applyFieldChange.
 */
package tz.co.julio.replica.manager

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The one form sheet: a control per ManagerField (text, longtext, integer, money, boolean, choice,
 * user, datetime, labels; "· optional" or "*"), the server's field errors, the conflict panel of a
 * restored draft, 409 (refresh) and 428 (ManagerConfirm). The draft is saved on this phone while
 * editing; ManagerFormSave holds the state and the save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManagerFormSheet(model: ManagerModel, title: String, path: String, record: JSONObject, fields: List<ManagerField>, onSaved: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    // Keyed on path and record id, so opening another record builds a fresh ManagerFormSave, while
    // recompositions of the same record keep the instance and its unsaved edits; records without
    // an id all share the empty id part of the key.
    val form = remember(path, record.optString("id")) { ManagerFormSave(model, fields, record, path) }
    // These are state holders rather than plain values: reads go through .value so the sheet
    // recomposes when ManagerFormSave changes them, and buttons below write to them directly.
    val values = form.values; val server = form.server; val fieldErrors = form.fieldErrors; val conflict = form.conflict; val request = form.request
    val error = form.error; val refreshRequired = form.refresh; val busy = form.busy; val ready = form.ready; val submitted = form.submitted; val confirm = form.confirm
    val draftKey = form.draftKey
    // Rebuilt on every composition, so it always reflects the current values; its text form drives
    // the debounced save below.
    val snapshot = form.snapshot()
    // The dispose callback is registered once per draftKey, so it reads the draft through this
    // holder to get the latest snapshot rather than the one from the first composition.
    val latestDraft = rememberUpdatedState(snapshot)
    // Runs once per form instance, before any draft save can pass the ready check.
    LaunchedEffect(form) { form.restore() }
    // Keying on the snapshot text restarts this effect on every change and cancels the pending
    // delay, which makes it a debounce: three keystrokes 100 ms apart cause one save, 350 ms after
    // the last.
    LaunchedEffect(snapshot.toString(), ready.value) {
        // Nothing is saved before ready is true or after a submit has set submitted.
        if (ready.value && !submitted.value) {
            delay(350)
            model.saveDraft(draftKey, snapshot)
        }
    }
    // Keyed on draftKey, so the dispose step also runs when the key changes, not only when the
    // sheet closes.
    DisposableEffect(draftKey) { draftDisposableEffect(model, draftKey, ready, submitted, latestDraft, this) }
    // Swipe or outside-tap dismissal is ignored while busy is true, so the sheet stays open during
    // a save.
    ModalBottomSheet({ dismissWhenNotBusy(onDismiss, busy) }) {
    // imePadding keeps focused fields above the keyboard; the column scrolls inside a sheet capped
    // at 92% of the height.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight(0.92f).verticalScroll(rememberScrollState()).imePadding().navigationBarsPadding().padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
    ManagerSection(title, "Your work is saved on this phone while you edit.")
    // Both buttons clear conflict and issue a new request id, which is what re-enables Save, since
    // canSave requires conflict to be false.
    if (conflict.value) ManagerPanel {
        Text("This record changed since your draft.", style = MaterialTheme.typography.titleMedium)
        // Only fields whose draft value differs from the server record
        fields.filter { values[it.key] != server[it.key] }.forEach { field ->
            Text(field.label, style = MaterialTheme.typography.labelLarge)
            // A key missing on either side is shown as an empty value rather than the text "null".
            Text("Current: ${server[field.key] ?: ""}", color = ManagerMuted, style = MaterialTheme.typography.bodySmall)
            Text("Your draft: ${values[field.key] ?: ""}", style = MaterialTheme.typography.bodySmall)
        }
        // Keeps the draft values as they are and only lifts the conflict block.
        OutlinedButton(onClick = { conflict.value = false; request.value = UUID.randomUUID().toString() }) { Text("Save intentionally with my draft") }
        // Clearing first drops keys present only in the draft, so afterwards values equals the
        // server record exactly.
        TextButton(onClick = { values.clear(); values.putAll(server); conflict.value = false; request.value = UUID.randomUUID().toString() }) { Text("Use latest server record") }
    }
    fields.forEach { field ->
        fun change(v: String) = applyFieldChange(values, field, fieldErrors, request, v)
        // A missing value renders as empty; optional fields get " · optional" and required ones "
        // *", except switches, which show the bare label.
        val value = values[field.key] ?: ""; val label = field.label + if (field.optional) " · optional" else " *"
        // Optional choice and user fields gain a leading "" → "None" entry so the value can be
        // cleared; money and integer inputs pass the numeric flag, and longtext gets four lines.
        when (field.type) {
            "choice", "user" -> ManagerChoice(label, value, if (field.optional) listOf("" to "None") + field.choices else field.choices) { change(it) }
            "boolean" -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The switch is on only for the exact text "true", and toggling stores "true" or
                // "false" as text.
                Text(field.label, Modifier.weight(1f).padding(top = 12.dp)); Switch(value == "true", { change(it.toString()) })
            }
            "datetime" -> OutlinedButton({ pickDateTime(context, values, field, fieldErrors, request) }, Modifier.fillMaxWidth()) { dateButtonLabel(label, value) }
            else -> ManagerInput(label, value, { change(it) }, if (field.type == "longtext") 4 else 1, fieldErrors[field.key], field.type in setOf("money", "integer"))
        }
        // Text inputs get their error through ManagerInput, so only these three control types
        // print the server's field error below themselves.
        if(field.type in listOf("choice","user","datetime")) fieldErrors[field.key]?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Both refresh lines show together while refreshRequired is set, which also keeps Save
    // disabled.
    if (refreshRequired.value) Text("Your draft is saved. Close and reopen this record to compare the latest server values before retrying.", color = ManagerMuted, style = MaterialTheme.typography.bodySmall)
    // Reloads the model before dismissing, so reopening the record reads fresh server values.
    if (refreshRequired.value) OutlinedButton({ model.reload(); onDismiss() }, Modifier.fillMaxWidth()) { Text("Close and reload") }
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Save needs restore finished, no save in flight, no open conflict and no pending refresh.
    val canSave = ready.value && !busy.value && !conflict.value && !refreshRequired.value
    // The save runs in the composition's scope and stops if the sheet leaves composition.
    Button(onClick = { scope.launch { form.save(onSaved) } }, Modifier.fillMaxWidth().height(52.dp), enabled = canSave) { Text("Save changes") }
    Text("Changes take effect only after server confirmation. Payment records remain manual.", color = ManagerMuted, style = MaterialTheme.typography.labelSmall)
    }
    }
    // Confirming does not resubmit; it closes the dialog and sets a message asking the user to
    // save again, while the other callback only closes it.
    if (confirm.value) ManagerConfirm(model, { confirm.value = false; error.value = "Confirmed. Review and retry saving." }) { confirm.value = false }
}

/**
 * Shared by every control and by pickDateTime, so each edit writes the value, clears that field's
 * error and marks the form changed in one place.
 */
internal fun applyFieldChange(
    values: SnapshotStateMap<String, String>,
    f: ManagerField,
    fieldErrors: SnapshotStateMap<String, String>,
    request: MutableState<String>,
    v: String
) {
    values[f.key] = v
    // The server's error for a field disappears as soon as the user edits that field.
    fieldErrors.remove(f.key)
    // A fresh request id marks the form as changed since the last submit.
    request.value = UUID.randomUUID().toString()
}

// Shows a date picker followed by a time picker and stores the chosen moment as an ISO instant.
internal fun pickDateTime(
    context: Context,
    values: SnapshotStateMap<String, String>,
    f: ManagerField,
    fieldErrors: SnapshotStateMap<String, String>,
    request: MutableState<String>
) {
    // Only seeds the pickers with the current date and time; the stored value comes from what the
    // user picks.
    val now = ZonedDateTime.now()
    // The time picker opens only after a date is set, and cancelling either dialog leaves the
    // value unchanged; the month is zero-based in the dialog, hence monthValue - 1 going in and
    // month + 1 coming out.
    DatePickerDialog(
        context,
        { _: DatePicker, year: Int, month: Int, day: Int ->
            TimePickerDialog(
                context,
                { _: TimePicker, hour: Int, minute: Int ->
                    val s = LocalDateTime.of(year, month + 1, day, hour, minute)
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toString()
                    // The local pick is converted through the device zone, so 14:30 picked in a
                    // zone three hours ahead of UTC is stored as an instant at 11:30Z.
                    applyFieldChange(values, f, fieldErrors, request, s)
                },
                now.hour,
                now.minute,
                true
            ).show()
        },
        now.year,
        now.monthValue - 1,
        now.dayOfMonth
    ).show()
}

@Composable
internal fun RowScope.dateButtonLabel(label: String, value: String) {
    // A blank value shows the prompt; any other value is shown through managerDate.
    Text("$label: ${if (value.isBlank()) "Choose date & time" else managerDate(value)}")
}

/**
 * These readers take the state holder instead of its value, so callbacks calling them later get
 * the value current at that moment.
 */
private fun readSubmitted(submittedDelegate: MutableState<Boolean>): Boolean = submittedDelegate.value

private fun readReady(readyDelegate: MutableState<Boolean>): Boolean = readyDelegate.value

private fun readBusy(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value

private fun readLatestDraft(latestDraftDelegate: State<JSONObject>): JSONObject = latestDraftDelegate.value

// Keeps the unsent draft once the sheet leaves composition.
private fun draftDisposableEffect(
    model: ManagerModel,
    draftKey: String,
    readyDelegate: MutableState<Boolean>,
    submittedDelegate: MutableState<Boolean>,
    latestDraftDelegate: State<JSONObject>,
    scope: DisposableEffectScope
): DisposableEffectResult = scope.onDispose {
    // Same gate as the debounced save: no draft before restore completes or after submit.
    if (readReady(readyDelegate) && !readSubmitted(submittedDelegate)) {
        model.saveDraft(draftKey, readLatestDraft(latestDraftDelegate))
    }
}

private fun dismissWhenNotBusy(dismiss: () -> Unit, busyDelegate: MutableState<Boolean>) {
    if (!readBusy(busyDelegate)) dismiss()
}

/** The modules that ManagerOperationsScreen serves, and the modules where a user may create records. */
internal val managerOperationsModules = setOf("customers", "followups", "slots", "quick-replies", "collections", "support", "stock-movements", "insights", "orders", "bookings", "inventory", "payments", "quotations")
/**
 * Subset of managerOperationsModules that shows a New button, still gated by canManage.
 */
private val managerCreatable = setOf("collections", "followups", "slots", "quick-replies", "payments", "quotations")

// Loads the records of one manager module and shows its list, sheets and forms.
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun ManagerOperationsScreen(model: ManagerModel, b: JSONObject, module: String, initialId: String? = null) {
    // getString throws if the business has no id.
    val businessId = b.getString("id"); val scope = rememberCoroutineScope()
    // Maps a module to its endpoint: "bookings" reads orders filtered by "booking=1", and
    // "inventory" reads products.
    val endpoint = when (module) { "bookings" -> "orders?booking=1"; "inventory" -> "products"; else -> module }
    // Names the array in the response that holds the rows, such as "requests" for support.
    val key = when (module) { "bookings" -> "orders"; "inventory" -> "products"; "support" -> "requests"; "quick-replies" -> "replies"; "payments" -> "methods"; "stock-movements" -> "movements"; else -> module }
    // Example: business "b1" with module "bookings" gives "businesses/b1/orders?booking=1", so a
    // next page appends "&before=…" rather than "?before=…".
    val path = "businesses/$businessId/" + if (module == "payments") "payment-methods" else endpoint
    // Only data and rows are keyed on business and module; the other state below is remembered
    // across those changes.
    var data by remember(businessId, module) { mutableStateOf(JSONObject()) }; var rows by remember(businessId, module) { mutableStateOf(emptyList<JSONObject>()) }
    var before by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }; var offline by remember { mutableStateOf(false) }
    // An initialId of "new" opens the create form straight away.
    var error by remember { mutableStateOf<String?>(null) }; var selected by remember { mutableStateOf<JSONObject?>(null) }; var create by remember(initialId) { mutableStateOf(initialId == "new") }
    // Lookup lists for form choices, filled by the start-up effect only for the modules that use
    // them.
    var products by remember { mutableStateOf(emptyList<JSONObject>()) }; var customers by remember { mutableStateOf(emptyList<JSONObject>()) }; var team by remember { mutableStateOf(emptyList<JSONObject>()) }; var threads by remember { mutableStateOf(emptyList<JSONObject>()) }
    // Fetches the module's records; with more set it continues from the saved cursor and appends
    // the next page (deduplicated by id). A cached page (offline) is read-only. The cursor is
    // dropped when it comes back blank or as the text "null".
    suspend fun load(more: Boolean = false) { busy = true; error = null; try { val cursor = before; val response = model.repository.cached(if (more && cursor != null) "$path${if ('?' in path) "&" else "?"}before=$cursor" else path); data = response.first; offline = response.second; val page = objects(response.first, key); rows = if (more) (rows + page).distinctBy { it.optString("id") } else page; before = response.first.optString("next_before").ifBlank { null }?.takeIf { it != "null" } } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { busy = false } }
    // Closes any open sheet and reloads the first page after a successful save.
    fun saved() { create = false; selected = null; scope.launch { load() } }
    // The first effect reloads whenever model.changes emits this business id. The second loads the
    // first page, then opens initialId: quotations are fetched by id, other modules search only
    // the rows just loaded, so an id beyond the first page selects nothing. It then fills lookups;
    // when the team call fails or has no active members, the signed-in user becomes the only
    // teammate.
    LaunchedEffect(businessId, module, model) { model.changes.collect { if (it == businessId) load() } }; LaunchedEffect(businessId, module) { load(); try { if (initialId != null && initialId != "new") selected = if (module == "quotations") model.repository.cached("businesses/$businessId/quotations/$initialId").first.getJSONObject("quotation") else rows.firstOrNull { it.optString("id") == initialId }; if (module in setOf("slots", "quotations")) products = objects(model.repository.cached("businesses/$businessId/products").first, "products"); if (module == "followups") { customers = objects(model.repository.cached("businesses/$businessId/customers").first, "customers"); team = runCatching { objects(model.repository.call("businesses/$businessId/team"), "members").filter { it.optString("status") == "active" } }.getOrDefault(emptyList()); if (team.isEmpty()) model.repository.connection()?.optJSONObject("user")?.let { user -> team = listOf(JSONObject().put("user_id", user.optInt("id")).put("name", user.optString("name"))) } }; if (module == "quotations") threads = objects(model.repository.cached("businesses/$businessId/threads").first, "threads") } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Related records are optional; the screen works without them.
        } }
    val info = managerModule(module); val title = info.title
    // Modules not listed get an empty permission string, whose result depends on canManage.
    val permission = when (module) { "quick-replies" -> "inbox.write"; "customers" -> "customers.write"; "payments" -> "payments.write"; "quotations", "slots" -> "orders.write"; "followups" -> "customers.write"; "collections" -> "catalog.write"; else -> "" }
    Column(Modifier.fillMaxSize()) {
        // While offline the subtitle replaces the module description with a reconnect hint.
        ManagerHeading(title, if (offline) "Saved records · reconnect to make changes" else info.description, info.icon) {
            // Refresh is disabled during a load so two loads do not run at once.
            TextButton(onClick = { scope.launch { load() } }, enabled = !busy) { Text("Refresh") }
            // Clearing selected before setting create makes the form open empty instead of on the
            // last chosen record.
            if (module in managerCreatable && canManage(b, permission)) TextButton(onClick = { selected = null; create = true }, enabled = !offline) { Text("New") }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (offline) ManagerSyncState(cached = true)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The full problem panel only shows while no rows exist. A failed load-more leaves
            // earlier rows visible with the error under them.
            error?.takeIf { rows.isEmpty() }?.let { item { ManagerProblem(it) { scope.launch { load() } } } }
            // Insights shows counts instead of rows: each key becomes a label, so "revenue_minor"
            // reads "Revenue" and its value is formatted as TZS via money, while other counts
            // print as plain numbers; the payment notice and the order states follow.
            if (module == "insights") { val counts = data.optJSONObject("counts") ?: JSONObject(); counts.keys().asSequence().forEach { item(it) { OutlinedCard(Modifier.fillMaxWidth()) { ListItem({ Text(it.replace('_',' ').removeSuffix(" minor").replaceFirstChar { c -> c.uppercase() }) }, supportingContent = { Text(if (it.endsWith("_minor")) "TZS " + money(counts.optLong(it)) else counts.optLong(it).toString(), style = MaterialTheme.typography.headlineSmall) }) } } }; item { Text(data.optString("payment_notice"), style = MaterialTheme.typography.bodySmall) }; val states = objects(data, "order_states"); items(states) { ManagerStatus(it.optString("id")) } } else {
                // The empty message appears only once loading has finished without an error.
                if (rows.isEmpty() && !busy && error == null) item { ManagerEmpty("No ${module.replace('-', ' ')} yet.", if (module == "customers") "Customers appear when they start a business conversation or place an order." else "New records appear here once you create them or a customer takes action.") }
                // Rows without an id fall back to their full JSON text as the list key.
                items(rows, key = { it.optString("id").ifBlank { it.toString() } }) { row -> ManagerRecord(row, module) { selected = row } }
                error?.takeIf { rows.isNotEmpty() }?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                // Shown only while the last response gave a usable next_before cursor.
                if (before != null) item { TextButton(onClick = { scope.launch { load(true) } }, enabled = !busy) { Text("Load more") } }
            }
        }
    }
    // Copied to a local so the null checks below smart-cast.
    val current = selected
    // Orders and bookings open their own sheet by id; its change callback reloads the list but
    // keeps the sheet open.
    if (module in setOf("orders", "bookings") && current != null) ManagerOrderSheet(model, b, current.getString("id"), { scope.launch { load() } }, { selected = null })
    // A null current means the sheet creates a new payment method.
    if (module == "payments" && (create || current != null)) ManagerPaymentSheet(model, b, current, { saved() }, { create = false; selected = null })
    if (module == "quotations" && (create || current != null)) ManagerQuoteSheet(model, b, current, threads, products, { saved() }, { create = false; selected = null })
    // The remaining modules share the generic form sheet.
    if ((create || current != null) && module in setOf("collections", "customers", "followups", "slots", "quick-replies", "support")) {
            // values is a copy, so the defaults below (slots capacity 1 and active true, followups
            // state "open", collections position 0) fill the form without touching the record.
            // Teammates are keyed by user_id, falling back to id. Customers and support records
            // are saved to a path ending in their own id, which getString requires to exist; other
            // modules send to the collection path.
            val record = current ?: JSONObject(); val values = JSONObject(record.toString()); val fields = when(module){"support"-> listOf(ManagerField("state","Decision","choice",listOf("open" to "Open","accepted" to "Accepted","rejected" to "Rejected","resolved" to "Resolved")),ManagerField("resolution","Response to customer","longtext",optional=true)); "slots"-> { if (!values.has("capacity")) values.put("capacity",1); if (!values.has("active")) values.put("active",true); listOf(ManagerField("product_id","Service or event","choice", products.filter { it.optString("kind") in setOf("service","event") }.map { it.getString("id") to it.optString("title") }),ManagerField("starts_at","Starts","datetime"),ManagerField("ends_at","Ends","datetime"),ManagerField("capacity","Capacity","integer"),ManagerField("active","Accept bookings","boolean")) }; "followups"-> { if (!values.has("state")) values.put("state","open"); listOf(ManagerField("title","Reminder"),ManagerField("customer_id","Customer","choice", customers.map { it.getString("id") to it.optString("name") }),ManagerField("assigned_to","Assigned teammate","user", team.map { (it.optString("user_id").ifBlank { it.optString("id") }) to it.optString("name") }, optional=true),ManagerField("due_at","Due","datetime"),ManagerField("notes","Private notes","longtext",optional=true),ManagerField("state","State","choice",listOf("open" to "Open","done" to "Done","cancelled" to "Cancelled"))) }; "customers"-> listOf(ManagerField("labels","Labels · comma separated","labels"),ManagerField("notes","Private business notes","longtext",optional=true)); "collections"->{ if(!values.has("position")) values.put("position",0); listOf(ManagerField("name","Collection name"),ManagerField("position","Display order","integer")) }; else -> listOf(ManagerField("title","Quick reply title"),ManagerField("body","Reply text","longtext")) }; val target = if(module=="customers" || module=="support") "$path/${record.getString("id")}" else path
            // Support records need orders.write rather than a module permission of their own. An
            // existing record without the needed permission, or while only saved records can be
            // shown (offline), opens a read-only sheet that lists each field's current value.
            // Creating skips this check here; the New button applies it instead.
            val requiredPermission = if(module=="support") "orders.write" else permission; if (!create && (offline || !canManage(b, requiredPermission))) ModalBottomSheet({ selected = null }) { Column(Modifier.padding(22.dp).verticalScroll(rememberScrollState())) { fields.forEach { Text(it.label, style = MaterialTheme.typography.labelMedium); Text(record.optString(it.key).takeUnless { it == "null" }.orEmpty()); Spacer(Modifier.height(12.dp)) } } } else ManagerFormSheet(model, title, target, values, fields, { saved() }, { create = false; selected = null })
    }
}
