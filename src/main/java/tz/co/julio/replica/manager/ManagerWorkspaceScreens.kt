/*
 * Builds the manager dashboard as one scrolling list for a single business JSON object.
 * ManagerDashboard loads the business's dashboard document and watches the model's state, then
 * hands the counts, load flags and activity to dashboardItems. dashboardItems emits rows in a
 * fixed order: cover header, progress and error rows, metric tiles, permission-gated action rows,
 * the sales card, the showcase row and the activity feed. Taps are passed out through open with a
 * module name, except the public showcase, which goes straight to an external view intent.
 */
package tz.co.julio.replica.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

/*
 * Lazy list content of the manager dashboard: the showcase header, error and
 * loading rows, the metric tiles, the action rows and the activity feed.
 */

/**
 * The dashboard: the showcase cover, error and loading rows, the metric tiles, the action rows the
 * role permits, completed sales, the showcase link and the activity feed (state.activity).
 */
@Composable
fun ManagerDashboard(model: ManagerModel, b: JSONObject, open: (String) -> Unit) {
    // Keyed by the business id, so switching to another business resets the document to an empty
    // object; error and loading are not keyed and carry over.
    var dashboard by remember(b.optString("id")) { mutableStateOf(JSONObject()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    val context = LocalContext.current
    val state by model.state.collectAsState()

    // Reloads whenever the business or the recorded activity changes.
    LaunchedEffect(b.optString("id"), state.activity) {
        loading = true
        try {
            // A missing id makes getString throw, which the general catch below turns into the
            // error text. Only the first element of the cached result is used.
            dashboard = model.repository.cached("businesses/${b.getString("id")}/dashboard").first
            error = null
        } catch (exception: CancellationException) {
            // Rethrown so cancellation, when a key changes or the screen leaves composition, stops
            // the coroutine instead of showing up as an error message.
            throw exception
        } catch (exception: Exception) {
            // A previous error stays on screen through later reloads and is cleared only by a
            // successful load.
            error = exception.message
        } finally {
            // Runs on cancellation too, but a restarted effect sets loading back to true at once.
            loading = false
        }
    }

    // With no counts object, every metric tile and the sales card are hidden, and the bookings and
    // customers rows read 0 through optLong.
    val counts = dashboard.optJSONObject("counts") ?: JSONObject()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        dashboardItems(b, counts, model, loading, error, open, context, state)
    }
}

private fun LazyListScope.dashboardItems(b: JSONObject, counts: JSONObject, model: ManagerModel, loading: Boolean, error: String?, open: (String) -> Unit, context: Context, state: ManagerState) { item {
        Surface(
            shape = MaterialTheme.shapes.large, color = managerBrandGreen) {
            Box(Modifier
                .fillMaxWidth()
                .heightIn(min = 200.dp),
                contentAlignment = Alignment.TopStart) {
                // Both a blank value and the literal text "null" count as no cover. org.json's
                // optString returns that text for a JSON null.
                val cover = b.optString("cover_id").takeIf { it.isNotBlank() && it != "null" }
                cover?.let {
                    ManagerPhoto(
                        model,
                        "${ManagerNetwork.base(BuildConfig.BASE_URL)}api/manager/v1/media/$it/file",
                        Modifier.matchParentSize()
                    )
                }
                // Without a cover both stops are transparent and the plain green surface shows.
                // With a photo, the overlay darkens from 0.16 at the top to 0.72 at the bottom so
                // the white text stays readable.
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
    if (loading) item {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
    item {
        ManagerSection(title = "Needs your attention", subtitle = "Your next actions, at a glance")
    }
    // Each Triple is a count field, a tile label and the module name passed to open. Fields absent
    // from counts are dropped, not shown as zero.
    val metrics = listOf(
        Triple("pending_orders", "Orders to handle", "orders"),
        Triple("open_inquiries", "Open inquiries", "inbox"),
        Triple("low_stock", "Low-stock listings", "inventory"),
        Triple("due_followups", "Follow-ups due", "followups")
    ).filter { counts.has(it.first) }
    // Tiles are laid out two per row. For example, three present fields give one row of two and
    // one row of one, and the lone tile fills the width because it is the only weighted child.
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
    item {
        ManagerSection(title = "Quick access")
    }
    // Each action row below is emitted only when canManage accepts the named permission for this
    // business.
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
    // Shown only when the server sends this field. Its value is passed to money and prefixed with
    // the TZS currency code.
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
                    "TZS ${money(counts.optLong("completed_sales_minor"))}",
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
    // A published business always gets the showcase link. An unpublished one gets the settings
    // prompt only for users with business.write, otherwise neither row.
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
    item {
        ManagerSection(title = "Recent activity", subtitle = "Confirmed changes in this workspace")
    }
    // The empty placeholder waits for loading to finish so it does not flash during a reload.
    if (state.activity.isEmpty() && !loading) item { EmptyActivityRow() }
    // Newest first.
    val activity = state.activity.asReversed()
    // mergeDescendants makes the bullet, kind and message read as one accessibility node.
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

@Composable private fun EmptyActivityRow() { ManagerEmpty("No activity yet", "Business updates will appear here as your workspace changes.", PhIcons.regular.clock) }

/**
 * Opens the business page under the configured base URL in whatever app handles ACTION_VIEW for
 * that address. A missing id makes getString throw here.
 */
private fun openShowcase(context: Context, b: JSONObject) { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${ManagerNetwork.base(BuildConfig.BASE_URL)}business/${b.getString("id")}"))) }
