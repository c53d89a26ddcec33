/*
 * Lists a manager's queued writes from the repository's pending() call as a scrolling outbox and
 * loads them once when the screen first composes. Each row shows a title, detail and icon chosen
 * by operationMeta from the row's operation name and JSON payload, plus its status. The coroutine
 * scope, model, row list state and error state are passed to OutboxRowContent for each row, so
 * code there shares this list and error with the screen.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun ManagerOutboxScreen(model: ManagerModel) {
    val scope = rememberCoroutineScope()
    // Remembered state keeps the loaded list across recompositions, and any write to it redraws
    // the LazyColumn below.
    val rows = remember { mutableStateOf<List<ManagerPending>>(emptyList()) }
    // Nothing in this function sets the error; it is only read for display and passed to
    // OutboxRowContent.
    val error = remember { mutableStateOf<String?>(null) }
    // Replaces the whole list with the repository's current pending rows; an exception from
    // pending() is not caught here.
    suspend fun load() {
        rows.value = model.repository.pending()
    }
    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ManagerModuleHeader("Outbox", "Manager writes become visible locally before push.") }
        error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // The empty message shows only while the list is empty, which is also the case before the
        // first load finishes.
        if (rows.value.isEmpty()) item { ManagerEmpty("Outbox is empty", "When this manager saves stock or credit changes, they wait here until pushed.") }
        // Keying by id keeps each row's item state tied to that row across reloads; LazyColumn
        // requires these keys to be unique.
        items(rows.value, key = { it.id }) { row ->
            val operation = operationMeta(row)
            ManagerSurface {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(operation.icon, null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(operation.title, fontWeight = FontWeight.ExtraBold)
                        Text(operation.detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Status is upper-cased for display, so "pending" shows as "PENDING".
                    Text(row.status.uppercase(), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold)
                }
                OutboxRowContent(row, scope, model, rows, error)
            }
        }
    }
}

/**
 * Missing payload fields fall back to fixed text, e.g. an inventory.adjust payload with delta -3
 * gives the title "-3 items", and one without delta gives "0 items". Unknown operations show the
 * raw operation name and the whole payload as JSON text.
 */
private fun operationMeta(row: ManagerPending): OperationMeta {
    val payload = row.payloadJson
    return when (row.operation) {
        "inventory.adjust" -> OperationMeta("${payload["delta"]?.jsonPrimitive?.content ?: "0"} items", payload["reason"]?.jsonPrimitive?.content ?: "Manager stock adjustment", Icons.Default.Inventory)
        "inventory.transfer" -> OperationMeta("${payload["boxes"]?.jsonPrimitive?.content ?: "0"} boxes", "Warehouse stock moved to shelf.", Icons.Default.SwapVert)
        "pos.credit.sell" -> OperationMeta("Credit sale", "Manager direct sale was written to the cashier.", Icons.Default.Payment)
        "credit.payment", "credit.payment_override" -> OperationMeta("Credit payment", payload["amount"]?.jsonPrimitive?.content ?: "Manager payment", Icons.Default.Payment)
        "branding.theme.update" -> OperationMeta("Branding updated", "Space name or logo changed.", Icons.Default.Edit)
        "settings.vat-rate.update" -> OperationMeta("VAT updated", "VAT rate changed to ${payload["vatRatePercent"]?.jsonPrimitive?.content ?: "0"}%.", Icons.Default.Edit)
        else -> OperationMeta(row.operation, payload.toString(), Icons.Default.Edit)
    }
}

/**
 * Display values for one outbox row; the icon is drawn with the theme's primary tint.
 */
private data class OperationMeta(val title: String, val detail: String, val icon: androidx.compose.ui.graphics.vector.ImageVector)
