package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

// Insights page of a business: period filter, sync state, metric list and profit notice.
@Composable
fun ManagerInsightsPage(model: ManagerModel, b: JSONObject) { var days by remember { mutableIntStateOf(30) }; var data by remember { mutableStateOf(JSONObject()) }; var cached by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }; LaunchedEffect(days, b.optString("id")) { busy = true; try { val r = model.repository.cached("businesses/${b.getString("id")}/insights/detail?days=$days"); data = r.first; cached = r.second; error = null } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { busy = false } }; LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { item { ManagerHeading("Business lens", "Numbers you can understand and act on", PhIcons.regular.chartLineUp); ManagerSyncState(cached); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf(7, 30, 90).forEach { FilterChip(days == it, { days = it }, label = { Text("$it days") }) } } }; if (busy) item { ManagerLoading() }; error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }; val metrics = objects(data, "metrics"); items(metrics.size, key = { metrics[it].getString("key") }) { ManagerMetricRow(metrics[it]) }; item { Text(data.optString("profit_notice"), style = MaterialTheme.typography.bodySmall, color = ManagerMuted) } } }
