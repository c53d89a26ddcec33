package tz.co.julio.replica.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Loads the records of one manager module and shows its list, sheets and forms.
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun ManagerOperationsScreen(model: ManagerModel, b: JSONObject, module: String, initialId: String? = null) { val businessId = b.getString("id"); val scope = rememberCoroutineScope(); val context = LocalContext.current; val endpoint = when (module) { "bookings" -> "orders?booking=1"; "inventory" -> "products"; else -> module }; val key = when (module) { "bookings" -> "orders"; "support" -> "requests"; "quick-replies" -> "replies"; "payments" -> "methods"; "stock-movements" -> "movements"; else -> module }; val path = "businesses/$businessId/" + if (module == "payments") "payment-methods" else endpoint; var data by remember(businessId, module) { mutableStateOf(JSONObject()) }; var rows by remember(businessId, module) { mutableStateOf(emptyList<JSONObject>()) }; var before by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }; var offline by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }; var selected by remember { mutableStateOf<JSONObject?>(null) }; var create by remember(initialId) { mutableStateOf(initialId == "new") }
    // These hold related records that the launch effect fills only for modules that use them.
    // Slots and quotations use products, followups use customers and team, and quotations use
    // threads. They are remembered without keys, so they are not reset when the business or module
    // changes.
    var products by remember { mutableStateOf(emptyList<JSONObject>()) }; var customers by remember { mutableStateOf(emptyList<JSONObject>()) }; var team by remember { mutableStateOf(emptyList<JSONObject>()) }; var threads by remember { mutableStateOf(emptyList<JSONObject>()) }
    // Fetches the module's records; with more set it continues from the saved cursor.
    suspend fun load(more: Boolean = false) { busy = true; error = null; try { val cursor = before; val response = model.repository.cached(if (more && cursor != null) "$path${if ('?' in path) "&" else "?"}before=$cursor" else path); data = response.first; offline = response.second == true; val page = objects(response.first, key); rows = if (more) rows + page else page; before = response.first.optString("next_before").ifBlank { null } } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { busy = false } }
    // Clearing create and selected closes whichever sheet or form is open. The list then reloads
    // from the first page, so "Load more" starts again from the new cursor.
    fun saved() { create = false; selected = null; scope.launch { load() } }
    // The first effect reloads whenever the model reports a change for this business. The second
    // must call load() before resolving initialId, because non-quotation ids are looked up only in
    // the first page of rows. An id further down the list leaves nothing selected. Quotations are
    // fetched individually instead. If there are no active members, or the team request fails, the
    // assignee list falls back to the connected user alone. That user's id comes from optInt, so
    // it is 0 when missing. Any failure other than cancellation stops the remaining related loads
    // but keeps whatever was already assigned.
    LaunchedEffect(businessId, module, model) { model.changes.collect { if (it == businessId) load() } }; LaunchedEffect(businessId, module) { load(); try { if (initialId != null && initialId != "new") selected = if (module == "quotations") model.repository.cached("businesses/$businessId/quotations/$initialId").first.getJSONObject("quotation") else rows.firstOrNull { it.optString("id") == initialId }; if (module in setOf("slots", "quotations")) products = objects(model.repository.cached("businesses/$businessId/products").first, "products"); if (module == "followups") { customers = objects(model.repository.cached("businesses/$businessId/customers").first, "customers"); team = runCatching { objects(model.repository.call("businesses/$businessId/team"), "members").filter { it.optString("status") == "active" } }.getOrDefault(emptyList()); if (team.isEmpty()) model.repository.connection()?.optJSONObject("user")?.let { user -> team = listOf(JSONObject().put("user_id", user.optInt("id")).put("name", user.optString("name"))) } }; if (module == "quotations") threads = objects(model.repository.cached("businesses/$businessId/threads").first, "threads") } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Related records are optional; the screen works without them.
        } }; val info = managerModule(module); val title = info.title; val permission = when (module) { "quick-replies" -> "inbox.write"; "customers" -> "customers.write"; "payments" -> "payments.write"; "quotations", "slots" -> "orders.write"; "followups" -> "customers.write"; "collections" -> "catalog.write"; else -> "" }; Column(Modifier.fillMaxSize()) { ManagerHeading(title, if (offline) "Saved records · reconnect to make changes" else info.description, info.icon) { TextButton(onClick = { scope.launch { load() } }, enabled = !busy) { Text("Refresh") }; if (permission.isNotEmpty() && canManage(b, permission)) TextButton(onClick = { selected = null; create = true }, enabled = !offline) { Text("New") } }; if (busy) LinearProgressIndicator(Modifier.fillMaxWidth()); error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }; LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { if (module == "insights") { val counts = data.optJSONObject("counts") ?: JSONObject(); counts.keys().asSequence().forEach { item(it) { OutlinedCard(Modifier.fillMaxWidth()) { ListItem({ Text(it.replace('_',' ').removeSuffix(" minor").replaceFirstChar { c -> c.uppercase() }) }, supportingContent = { Text(if (it.endsWith("_minor")) "TZS " + money(counts.optLong(it)) else counts.optLong(it).toString(), style = MaterialTheme.typography.headlineSmall) }) } } }; item { Text(data.optString("payment_notice"), style = MaterialTheme.typography.bodySmall) }; val states = objects(data, "order_states"); items(states) { Text(it.optString("id")) } } else { if (rows.isEmpty() && !busy) item { ManagerEmpty("No ${module.replace('-', ' ')} yet.", if (module == "customers") "Customers appear when they start a business conversation or place an order." else "New records appear here once you create them or a customer takes action.") }; items(rows, key = { it.optString("id").ifBlank { it.toString() } }) { row -> ListItem({ Text(row.optString("id").ifBlank { row.toString() }) }, modifier = Modifier.clickable { selected = row }) }; if (before != null) item { TextButton(onClick = { scope.launch { load(true) } }, enabled = !busy) { Text("Load more") } } } } }; val current = selected; when { module in setOf("orders","bookings") && current != null -> ManagerOrderSheet(model, b, current.getString("id"), { scope.launch { load() } }, { selected = null }); module == "quotations" && (create || current != null) -> ManagerQuoteSheet(model, b, current, threads, products, { saved() }, { create = false; selected = null }); module == "payments" && (create || current != null) -> ManagerPaymentSheet(model, b, current, { saved() }, { create = false; selected = null }); (create || current != null) && module in setOf("collections", "customers", "followups", "slots", "quick-replies", "support") -> {
            // values is a copy made through a JSON string round trip. The defaults it receives
            // never touch the row held in rows: slots get capacity 1 and active true, followups
            // get state open, and collections get position 0. Slot choices are limited to products
            // whose kind is service or event. An assignee key is user_id, or id when user_id is
            // blank. Customers and support save to their record's own path. The other modules save
            // to the module path.
            val active = current ?: JSONObject(); val values = JSONObject(active.toString()); val fields = when(module){"support"-> listOf(ManagerField("state","Decision","choice",listOf("open" to "Open","accepted" to "Accepted","rejected" to "Rejected","resolved" to "Resolved")),ManagerField("resolution","Response to customer","longtext")); "slots"-> { if (!values.has("capacity")) values.put("capacity",1); if (!values.has("active")) values.put("active",true); listOf(ManagerField("product_id","Service or event","choice", products.filter { it.optString("kind") in setOf("service","event") }.map { it.getString("id") to it.optString("title") }),ManagerField("starts_at","Starts","datetime"),ManagerField("ends_at","Ends","datetime"),ManagerField("capacity","Capacity","integer"),ManagerField("active","Accept bookings","boolean")) }; "followups"-> { if (!values.has("state")) values.put("state","open"); listOf(ManagerField("title","Reminder"),ManagerField("customer_id","Customer","choice", customers.map { it.getString("id") to it.optString("name") }, required=true),ManagerField("assigned_to","Assigned teammate","user", team.map { (it.optString("user_id").ifBlank { it.optString("id") }) to it.optString("name") }),ManagerField("due_at","Due","datetime"),ManagerField("notes","Private notes","longtext",required=true),ManagerField("state","State","choice",listOf("open" to "Open","done" to "Done","cancelled" to "Cancelled"))) }; "customers"-> listOf(ManagerField("labels","Labels · comma separated","labels"),ManagerField("notes","Private business notes","longtext",required=true)); "collections"->{ if(!values.has("position")) values.put("position",0); listOf(ManagerField("name","Collection name"),ManagerField("position","Display order","integer")) }; else -> listOf(ManagerField("title","Quick reply title"),ManagerField("body","Reply text","longtext")) }; val target = if(module=="customers" || module=="support") "$path/${active.getString("id")}" else path
            // Support records need orders.write rather than a module permission of their own. An
            // existing record without the needed permission opens a read-only sheet that lists
            // each field's current value. Creating skips this check here; the New button applies
            // it instead.
            val permissionModule = if(module=="support") "orders.write" else permission; if (!create && !canManage(b, permissionModule)) ModalBottomSheet({ selected = null }) { Column(Modifier.padding(22.dp).verticalScroll(rememberScrollState())) { fields.forEach { Text(it.label, style = MaterialTheme.typography.labelMedium); Text(active.optString(it.key)); Spacer(Modifier.height(12.dp)) } } } else ManagerFormSheet(model, title, target, values, fields, { saved() }, { create = false; selected = null })
        }
    }
}
