/*
 * Shows a manager's product list in Compose and lets the user create products, adjust sell and
 * cost stock, unpublish, and page through older results. A LaunchedEffect keyed on the filter and
 * a revision counter loads the first page into data and rows. Each write goes through the
 * repository and bumps the counter on success, which reloads from the first page. The search text
 * filters the loaded rows in memory, while the status choice is applied when products are read
 * from the response.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ManagerProductsScreen(model:ManagerModel,onBack:()->Unit){val scope=rememberCoroutineScope();var data by remember{mutableStateOf(JSONObject())};var rows by remember{mutableStateOf(emptyList<JSONObject>())};var busy by remember{mutableStateOf(true)};var msg by remember{mutableStateOf<String?>(null)};var filter by rememberSaveable{mutableStateOf("all")};var query by rememberSaveable{mutableStateOf("")};var create by remember{mutableStateOf<String?>(null)};var newName by rememberSaveable{mutableStateOf("")};var newPrice by rememberSaveable{mutableStateOf("0")};var rev by remember{mutableStateOf(0)}
// busy is cleared on success and on failure. A failure keeps the previous rows; a success clears
// the message, and a cancelled fetch (the filter changed) leaves both to the new one.
LaunchedEffect(filter,rev){busy=true;runCatching{data=model.repository.getValue(manager());rows=data.objects("products",filter).withLocalImages();msg=null}.onFailure{if(it is CancellationException)throw it;msg=it.message}.also{busy=false}}
// Used by the stock adjusters and unpublish. On success it clears the message and bumps rev so the
// list reloads; a failure only sets the message, and rows stay as they are.
fun mutate(block:suspend ()->Unit){scope.launch{runCatching{block()}.onSuccess{msg=null;rev++}.onFailure{msg=it.message}}}
// Creation and both stock changes share this putJson call; only the keys in the posted row tell
// them apart.
suspend fun saveProduct(row:JSONObject)=model.repository.putJson(manager(),row.toString())
// The query callback only stores text. Filtering happens while rendering and matches title, meta,
// or a badge's label or tone, ignoring case. A blank query shows every loaded row. The include and
// reset callbacks, and a filter choice, bump rev to refetch.
AppPage(ACTION_PRODUCTS,model.session,onBack,true){ScreenRule(manager());MetricGrid(data.objects("metrics"));FilterStack(query={query=it},queryLabel="name",busy=busy,include={rev++},reset={query="";rev++}){};Choice(filter,listOf(ProductFilter("all","all"),ProductFilter("ok","ok"),ProductFilter("soon","low"),ProductFilter("out","out")),{filter=it;rev++}){it.label}
// The add button toggles the sheet. Save sends the price as typed text and an empty stock object.
// On success the sheet closes and the list reloads; on failure the sheet stays open and the
// message is shown.
ActionButton(ACTION_ADD){create=if(create==null)"product"else null};create?.let{sheet->Sheet{if(sheet=="product"){Input(newName,{newName=it},"name");Input(newPrice,{newPrice=it},"price");ActionButton(ACTION_SAVE){scope.launch{runCatching{saveProduct(JSONObject().put("product_name",newName).put("price",newPrice).put("stock",JSONObject()))}.onSuccess{create=null;rev++}.onFailure{msg=it.message}}};TextButton(onClick={create=null}){Text(ACTION_CANCEL)}}}}
when{busy->Loading();msg!=null&&rows.isEmpty()->ErrorPanel(msg!!){rev++};rows.isEmpty()->Notice("no-products");else->rows.filter{query.isBlank()||(it.optString("title")).contains(query,true)||(it.optString("meta")).contains(query,true)||objectList(it,"badges").any{badge->badge.optString("label").contains(query,true)||badge.optString("tone").contains(query,true)}}.forEach{row->val sell=row.optStock("sell");val cost=row.optStock("cost");PbCard(row.optString("title"),row.optString("meta"),ready(row.optString("status")),row.optString("price")){row.optTxt("sell")};AdjustRow(row.optString("id"),sell,{pid,delta->mutate{saveProduct(JSONObject().put("product_id",pid).put("available_change",delta))}});AdjustRow(row.optString("id"),cost,{pid,delta->mutate{saveProduct(JSONObject().put("product_id",pid).put("cost_stock_change",delta))}});ActionButton(ACTION_UNPUBLISH,tone="quiet"){mutate{model.repository.post(manager(),JSONObject().put("action","product_unpublish").put("product_id",row.optString("id")).toString())}}}}
// Runs only when rows exist, because the branch above already replaces an empty list with the
// error, so the error appears once.
msg?.takeIf{rows.isNotEmpty()}?.let{ErrorPanel(it){rev++}}
// Fetches the page before the cursor and appends it, keeping the first row for each id. For
// example, loaded ids 1,2 plus page 2,3 become 1,2,3. Replacing data also updates the cursor and
// metrics, and any later rev bump reloads only the first page.
val before=data.str("before").takeIf{it.isNotBlank()};if(before!=null)SecondaryActionButton(ACTION_LOAD_MORE){scope.launch{runCatching{data=model.repository.getValue(manager("before",before));rows=(rows+data.objects("products",filter)).distinctBy{it.optString("id")}.withLocalImages()}.onFailure{msg=it.message}}}}}
