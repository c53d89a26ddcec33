package tz.co.julio.replica.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

/*
 * Lazy list content of the manager dashboard: the showcase header, error and
 * loading rows, the metric tiles, the action rows and the activity feed.
 */

private fun LazyListScope.dashboardItems(b: JSONObject, counts: JSONObject, model: ManagerModel, loading: MutableState<Boolean>, error: MutableState<String?>, open: (String) -> Unit, context: Context, state: State<ManagerState>) { item {
        Surface(
            shape = MaterialTheme.shapes.large, color = managerBrandGreen) {
            Box(Modifier
                .fillMaxWidth()
                .heightIn(min = 200.dp),
                contentAlignment = Alignment.TopStart) {
                val cover = b.optString("cover_id").takeIf { it.isNotBlank() && it != "null" }
                cover?.let {
                    ManagerPhoto(
                        model,
                        "${"https://replica.example/".trimEnd(*charArrayOf())}/api/manager/v1/media/$it/file",
                        Modifier.matchParentSize()
                    )
                }
                Box(
                    Modifier
                        .matchParentSize()
                        .background(Brush.verticalGradient(listOf(
                            Color.Black.copy(alpha = if (cover == null) 0f else 0.16f),
                            Color.Black.copy(alpha = if (cover == null) 0f else 0.72f)
                        )))
                )
                Column(
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomStart)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(PhIcons.regular.buildings, null, tint = Color.White)
                    Text(
                        b.optString("name"),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Text(
                        b.optString("category"),
                        color = Color.White.copy(alpha = .85f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        if (b.optBoolean("published")) "Showcase is live"
                        else "Your Showcase is private",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
    if (loading.value) item { CircularLoadingRow() }
    error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
    item { ManagerBanner() }
    val metrics = listOf(
        Triple("pending_orders", "Orders to handle", "orders"),
        Triple("open_inquiries", "Open inquiries", "inbox"),
        Triple("low_stock", "Low-stock listings", "inventory"),
        Triple("due_followups", "", "followups")
    ).filter { counts.has(it.first) }
    metrics.chunked(2).forEach { pair ->
        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                pair.forEach { (field, label, module) ->
                    ManagerMetric(
                        counts.optLong(field).toString(),
                        label,
                        if (module == "inbox") PhIcons.regular.chatCircle
                        else managerModule(module).icon,
                        Modifier.weight(1f)
                    ) { open(module) }
                }
            }
        }
    }
    item { ManagerBanner() }
    if (canManage(b, "business.write")) item {
        ManagerActionRow(
            "Logo & banner",
            "Make your business instantly recognizable",
            PhIcons.regular.image
        ) {
            open("settings")
        }
    }
    if (canManage(b, "catalog.write")) item {
        ManagerActionRow(
            "Create your next listing",
            "Photos, pricing and availability in one place",
            PhIcons.regular.add
        ) {
            open("catalog")
        }
    }
    if (canManage(b, "orders.read")) item {
        ManagerActionRow(
            "Upcoming bookings",
            "${counts.optLong("bookings")} bookings in your workspace",
            PhIcons.regular.event
        ) {
            open("bookings")
        }
    }
    if (canManage(b, "customers.read")) item {
        ManagerActionRow(
            "Customer relationships",
            "${counts.optLong("customers")} customers · notes and follow-ups",
            PhIcons.regular.people
        ) {
            open("customers")
        }
    }
    if (counts.has("completed_sales_minor")) item {
        OutlinedCard {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Completed sales", style = MaterialTheme.typography.titleSmall)
                Text(
                    "${money(counts.optLong("completed_sales_minor"))}",
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    "Manually confirmed by your business. Not provider-verified revenue.",
                    color = managerMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    if (b.optBoolean("published")) item {
        ManagerActionRow(
            "View your public Showcase",
            "See your business as customers see it",
            PhIcons.regular.explore
        ) {
            openShowcase(context, b)
        }
    } else if (canManage(b, "business.write")) item {
        ManagerActionRow(
            "Get ready to publish",
            "Set your brand, ordering and privacy preferences",
            PhIcons.regular.settings
        ) {
            open("settings")
        }
    }
    item { ManagerBanner() }
    if (state.value.activity.isEmpty() && !loading.value) item { EmptyActivityRow() }
    val activity = state.value.activity
    items(activity) { event ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.Top) {
            Text("•", modifier = Modifier.padding(end = 10.dp))
            Column {
                Text(
                    event.optString("kind").replace('_', ' ').replaceFirstChar { it.uppercase() },
                    style = MaterialTheme.typography.labelMedium,
                    color = managerMuted
                )
                Text(event.optString("message"), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable private fun EmptyActivityRow() { ManagerEmptyState(PhIcons.regular.clock, "No activity yet", "Business updates will appear here as your workspace changes.") }

private fun openShowcase(context: Context, b: JSONObject) { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${"https://replica.example/".trimEnd(*charArrayOf())}/business/${b.getString("")}"))) }
