/*
 * Shared Compose building blocks for the manager screens: theme colors and their aliases, a lookup
 * from module key to title, subtitle and icon, timestamp parsing and display, and the cards, rows,
 * status pills, inputs, pickers and dialogs the screens are built from. Row-based composables read
 * org.json objects and treat a blank value or the literal text "null" as absent. ManagerRecord
 * sends each row through managerModule for its icon and fallback title, through ManagerStatus for
 * state pills and through managerDate for times. ManagerPhoto loads bytes through the model's
 * repository, and ManagerConfirm passes its dialog state to managerConfirmAuth.
 */
package tz.co.julio.replica.manager

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

/**
 * Follows the current scheme's onSurfaceVariant, so muted text changes with light and dark themes;
 * the getter is composable, so it can only be read during composition.
 */
internal val ManagerMuted: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/** Other names some screens use for ManagerMuted, ManagerGreen and ManagerBrandGreen. */
internal val managerMuted: Color
    /**
     * The JvmName is needed because managerMuted and ManagerMuted would both compile to a getter
     * named getManagerMuted, and the two JVM signatures would clash; the same applies to the two
     * green aliases below.
     */
    @Composable @JvmName("getManagerMutedColor") get() = ManagerMuted
/**
 * Like managerMuted, this only forwards, so any change to ManagerGreen shows up under both names.
 */
internal val managerGreen: Color
    @Composable @JvmName("getManagerGreenColor") get() = ManagerGreen
/**
 * Unlike the two aliases above it, this getter is not composable, so it can be read outside
 * composition.
 */
internal val managerBrandGreen: Color @JvmName("getManagerBrandGreenColor") get() = ManagerBrandGreen

/**
 * The subtitle is skipped only when it is null; an empty string still emits an empty Text and its
 * 4dp gap.
 */
@Composable internal fun ManagerSection(title: String, subtitle: String? = null) = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    if (subtitle != null) Text(text = subtitle, style = MaterialTheme.typography.bodySmall, color = ManagerMuted)
}

/** A module screen's title line: the section heading. */
@Composable internal fun ManagerModuleHeader(title: String, subtitle: String) = ManagerSection(title, subtitle)

/**
 * Maps a module key to the metadata its screens and record cards show. Any key not listed here,
 * including an empty or misspelled one, falls through to the queued actions entry rather than
 * failing. ManagerRecord relies on this for its icon and for the title it uses when a row has
 * none.
 */
internal fun managerModule(key: String): ManagerModule = when (key) {
    "orders" -> ManagerModule("Orders", "Review purchases and move each order forward", PhIcons.regular.briefcase)
    "customers" -> ManagerModule("Customers", "Relationships, private notes and labels", PhIcons.regular.people)
    "bookings" -> ManagerModule("Bookings", "Keep upcoming services and events on track", PhIcons.regular.event)
    "receipts" -> ManagerModule("Payment review", "Review evidence with the right order context", PhIcons.regular.accountBalanceWallet)
    "payments" -> ManagerModule("Payment instructions", "Choose how customers pay your business", PhIcons.regular.accountBalanceWallet)
    "security" -> ManagerModule("Owner controls", "Approvals, access and business protection", PhIcons.regular.security)
    "support" -> ManagerModule("Returns & support", "Handle customer requests in one place", PhIcons.regular.headset)
    "verification" -> ManagerModule("Business verification", "Request an administrator-reviewed business badge", PhIcons.regular.verified)
    "settings" -> ManagerModule("Publishing & branding", "Your public identity and ordering preferences", PhIcons.regular.settings)
    "quotations" -> ManagerModule("Quotations", "Offer clear prices before an order is placed", PhIcons.regular.description)
    "followups" -> ManagerModule("Follow-ups", "The next step for every customer", PhIcons.regular.notifications)
    "inventory" -> ManagerModule("Inventory", "Stock levels, variants and availability", PhIcons.regular.gridView)
    "stock-movements" -> ManagerModule("Stock history", "An audit trail of inventory adjustments", PhIcons.regular.history)
    "collections" -> ManagerModule("Collections", "Organize the way customers discover your work", PhIcons.regular.folder)
    "media" -> ManagerModule("Media & storage", "Keep your business library organized", PhIcons.regular.photoLibrary)
    "slots" -> ManagerModule("Availability", "Set times and capacity for appointments", PhIcons.regular.schedule)
    "automations" -> ManagerModule("Automations", "Useful rules, with guardrails and history", PhIcons.regular.bolt)
    "insights" -> ManagerModule("Insights", "A clear view of your business activity", PhIcons.regular.chartLineUp)
    "quick-replies" -> ManagerModule("Quick replies", "Thoughtful answers without typing them twice", PhIcons.regular.chatCircle)
    "search" -> ManagerModule("Search workspace", "Find authorized business records", PhIcons.regular.search)
    "assistant" -> ManagerModule("Local assistant", "Private summaries and drafts on this phone", PhIcons.regular.autoAwesome)
    else -> ManagerModule("Queued actions", "Review actions waiting to sync", PhIcons.regular.cloudSync)
}

// Falls back to a space-separated local timestamp read as UTC.
internal fun managerInstant(value: String): Instant = runCatching { Instant.parse(value) }.getOrElse {
    // Reached only when the value is not an ISO instant. A value with a space between date and
    // time is rewritten to the ISO local form and then read as UTC; if this parse also fails, the
    // exception escapes to the callers, which each wrap the call in runCatching.
    LocalDateTime.parse(value.replace(' ', 'T')).toInstant(ZoneOffset.UTC)
}

/**
 * Shows the instant in the caller's zone, not the phone's, as day, short month and 24-hour time.
 * The pattern has no explicit locale, so the month name follows the default locale. On any parse
 * failure the raw input is returned unchanged.
 */
internal fun managerBusinessDate(value: String, zone: ZoneId): String = runCatching {
    managerInstant(value).atZone(zone).format(DateTimeFormatter.ofPattern("d MMM · HH:mm"))
}.getOrDefault(value)

/**
 * Picks a display form by how recent the instant is, compared on calendar days in the phone's
 * default zone. On failure the raw text is returned, except that the literal "null", which
 * optString can give for a JSON null, becomes an empty string.
 */
internal fun managerDate(value: String): String = runCatching {
    val instant = managerInstant(value)
    val time = instant.atZone(ZoneId.systemDefault())
    val today = LocalDate.now()
    // Only today and the day before get short forms; older days and future days, tomorrow
    // included, fall to the full day and month form.
    when (time.toLocalDate()) {
        today -> time.format(DateTimeFormatter.ofPattern("HH:mm"))
        today.minusDays(1) -> "Yesterday · ${time.format(DateTimeFormatter.ofPattern("HH:mm"))}"
        else -> time.format(DateTimeFormatter.ofPattern("d MMM · HH:mm"))
    }
}.getOrElse { value.takeUnless { value == "null" }.orEmpty() }

/**
 * The top bar of a screen: icon tile, then the title block, then any trailing actions, which are
 * laid out in the same Row.
 */
@Composable internal fun ManagerHeading(
    title: String,
    subtitle: String,
    icon: ImageVector,
    actions: @Composable RowScope.() -> Unit = {}
) = Row(
    modifier = Modifier.fillMaxWidth().padding(20.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp)
) {
    ManagerIcon(icon)
    // The weight makes the text column take whatever width the icon and actions leave, so the
    // actions stay at the end at their natural width.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = ManagerMuted)
    }
    actions()
}

/** The symbols that button labels show beside their text. */
internal enum class ManagerSymbol(val icon: ImageVector) { Complete(PhIcons.regular.checkCircle) }

/** A button label: the symbol at [size], then the text (as createHandoverCodeLabel lays them out). */
@Composable internal fun ManagerLabel(symbol: ManagerSymbol, text: String, size: Dp) {
    // These three children are not wrapped in a Row, so they land in the caller's layout: side by
    // side inside a button's content, stacked if called in a Column.
    Icon(symbol.icon, null, Modifier.size(size)); Spacer(Modifier.width(8.dp)); Text(text)
}

/**
 * The caller's modifier comes first in the chain, before the fixed 44dp size and the rounded
 * primaryContainer background.
 */
@Composable internal fun ManagerIcon(icon: ImageVector, modifier: Modifier = Modifier) = Box(
    modifier.size(44.dp).background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(15.dp)),
    contentAlignment = Alignment.Center
) {
    Icon(icon, null, Modifier.size(22.dp), tint = ManagerGreen)
}

/**
 * Initials come from the first two non-blank words split on spaces: "  north star studio" gives
 * "NS". A blank name gives an empty label, and words split only on spaces, not tabs.
 */
@Composable internal fun ManagerAvatar(name: String) = Box(
    modifier = Modifier.size(48.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
    contentAlignment = Alignment.Center
) {
    Text(
        name.trim().split(" ").filter(String::isNotBlank).take(2).joinToString("") { it.take(1) }.uppercase(),
        fontWeight = FontWeight.SemiBold,
        color = ManagerGreen
    )
}

@Composable internal fun ManagerStatus(value: String) {
    if (value.isBlank() || value == "null") return
    // Matching is exact and case-sensitive, and danger is checked first; "Failed", or any state in
    // neither set, falls to green.
    val danger = value in setOf("failed", "overdue", "rejected", "cancelled")
    val warning = value in setOf("pending", "new", "draft", "waiting")
    val color = when {
        danger -> MaterialTheme.colorScheme.error
        // A background with luminance below one half counts as a dark theme and gets the lighter
        // amber; light themes get the darker brown-amber, so the warning text keeps its contrast.
        warning && MaterialTheme.colorScheme.background.luminance() < .5f -> Color(0xFFF0C07B)
        warning -> Color(0xFF936122)
        else -> ManagerGreen
    }

    // The pill is filled with the same color as its text at 8% alpha.
    Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = .08f)) {
        // Underscores become spaces and only the first letter is raised: "awaiting_payment" shows
        // as "Awaiting payment".
        Text(
            value.replace('_', ' ').replaceFirstChar { it.uppercase() },
            Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * The whole Surface takes the click, so the row has no separate buttons; the trailing chevron is
 * only a visual cue.
 */
@Composable internal fun ManagerActionRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) = Surface(
    onClick = onClick,
    shape = RoundedCornerShape(20.dp),
    color = MaterialTheme.colorScheme.surface
) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ManagerIcon(icon)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = ManagerMuted)
        }
        Icon(PhIcons.regular.chevronRight, null, Modifier.size(18.dp), tint = ManagerMuted)
    }
}

/**
 * onClick has no default, so every metric card is clickable.
 */
@Composable internal fun ManagerMetric(
    value: String,
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) = OutlinedCard(onClick = onClick, modifier = modifier) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Icon(icon, null, Modifier.size(23.dp), tint = ManagerGreen)
        Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Text(label, style = MaterialTheme.typography.bodySmall, color = ManagerMuted)
    }
}

/**
 * A generic card for a row of any module. The title is the first of title, name, number, label and
 * kind that is non-blank and not "null": a row with a blank name and number "A-17" shows "A-17",
 * and a row with none of them shows the module's title.
 */
@Composable internal fun ManagerRecord(row: JSONObject, module: String, onClick: () -> Unit) {
    val meta = managerModule(module)
    val title = listOf("title", "name", "number", "label", "kind")
        .firstNotNullOfOrNull { key -> row.optString(key).takeIf { it.isNotBlank() && it != "null" } }
        ?: meta.title

    OutlinedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ManagerIcon(meta.icon)
                Text(
                    title,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Icon(PhIcons.regular.chevronRight, null, Modifier.size(18.dp), tint = ManagerMuted)
            }

            // Shown only when the key exists; the value is passed unchanged to money, and the
            // currency text is always TZS.
            if (row.has("total_minor")) Text(
                "TZS ${money(row.optLong("total_minor"))}",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )

            // ManagerStatus draws nothing for blank or "null" values, so a row lacking either key
            // just loses that pill.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ManagerStatus(row.optString("state"))
                ManagerStatus(row.optString("payment_state"))
            }

            // Due comes before starts, and a row carrying both shows both lines.
            listOf("due_at", "starts_at").forEach { key ->
                row.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { value ->
                    Text(
                        "${if (key == "due_at") "Due" else "Starts"} ${managerDate(value)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = ManagerMuted
                    )
                }
            }

            // Body and reason each get up to two lines, in that order.
            listOf("body", "reason").forEach { key ->
                row.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }

            // Only customer rows get this line; a missing flag reads as false, so it then says
            // there is no consent.
            if (module == "customers") Text(
                if (row.optBoolean("marketing_consent")) "Marketing consent provided" else "No marketing consent",
                style = MaterialTheme.typography.labelSmall,
                color = ManagerMuted
            )
        }
    }
}

/** True when the business's role is owner or its permissions list [permission]. */
internal fun JSONObject.canManage(permission: String): Boolean = optString("role") == "owner" ||
    optJSONArray("permissions")?.let { list -> (0 until list.length()).any { list.optString(it) == permission } } == true

/**
 * The JvmName is needed because the extension canManage above also compiles to a static method
 * taking a JSONObject and a String. A null business always yields false.
 */
@JvmName("canManageBusiness")
internal fun canManage(business: JSONObject?, permission: String): Boolean = business?.canManage(permission) == true

/** The objects under [key], as [JSONObject.objects] gives them. */
internal fun objects(json: JSONObject, key: String): List<JSONObject> = json.objects(key)

/**
 * The icon and title always show; the message line appears only when it is not blank.
 */
@Composable internal fun ManagerEmpty(title: String, message: String = "", icon: ImageVector = PhIcons.regular.checkCircle) = Column(
    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(8.dp)
) {
    ManagerIcon(icon)
    Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall, color = ManagerMuted, textAlign = TextAlign.Center)
}

/** Another name some screens use for ManagerEmpty. */
@Composable internal fun ManagerEmptyState(title: String, message: String = "") = ManagerEmpty(title, message)

/** A text field; [number] asks for the number keyboard (amounts, whole numbers, codes). */
@Composable internal fun ManagerInput(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    lines: Int = 1,
    error: String? = null,
    number: Boolean = false
) = OutlinedTextField(
    value, onChange, Modifier.fillMaxWidth(),
    label = { Text(label) },
    isError = error != null,
    supportingText = error?.let { { Text(it) } },
    keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
    singleLine = lines == 1,
    minLines = lines
)

/** One of [choices] (value to label); the button shows the chosen label. */
@Composable internal fun ManagerChoice(label: String, value: String, choices: List<Pair<String, String>>, onChange: (String) -> Unit) = Box {
    // The open flag lives in this composition, so each picker has its own menu state.
    var open by remember { mutableStateOf(false) }
    OutlinedButton({ open = true }, Modifier.fillMaxWidth()) {
        // The button shows the label of the matching choice; with no match it shows the raw value,
        // and "Choose" when that is blank.
        Text("$label: ${choices.firstOrNull { it.first == value }?.second ?: value.ifBlank { "Choose" }}", Modifier.weight(1f))
        Icon(PhIcons.regular.expandMore, null, Modifier.size(18.dp))
    }
    DropdownMenu(open, { open = false }) {
        // Picking an item closes the menu before reporting its key, and picking the current choice
        // again still calls onChange.
        choices.forEach { (key, text) -> DropdownMenuItem({ Text(text) }, { open = false; onChange(key) }) }
    }
}

/** A protected image of the Manager origin, fetched (and cached) through repository.image. */
@Composable internal fun ManagerPhoto(model: ManagerModel, photoUrl: String, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // Keyed on photoUrl, so a new URL restarts the load; until it finishes, the value is null and
    // the placeholder shows.
    val photo by produceState<ImageBitmap?>(null, photoUrl) {
        value = try {
            // decodeByteArray returns null for bytes it cannot decode, which also leads to the
            // placeholder.
            model.repository.image(photoUrl).let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }
    }
    // The placeholder takes the same modifier, so it keeps the image's size and place in the
    // layout.
    photo?.let { Image(it, null, modifier, contentScale = contentScale) } ?: Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
}

/**
 * An indeterminate bar across the full width, with an optional muted caption under it.
 */
@Composable internal fun ManagerBusy(message: String? = null) = Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    LinearProgressIndicator(Modifier.fillMaxWidth())
    message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = ManagerMuted) }
}

/**
 * A bare progress bar with no caption.
 */
@Composable internal fun ManagerLoading() = ManagerBusy()

/** Another name some screens use for ManagerPanel. */
@Composable internal fun ManagerSurface(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = ManagerPanel(modifier, content)

/** Asks for the password (and the authenticator code where it is on) before a protected change is retried. */
@Composable internal fun ManagerConfirm(model: ManagerModel, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Each field's state is kept in remembered holders, and the holders themselves, not their
    // values, go to managerConfirmAuth when Confirm is pressed.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val mfa = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // While busy, tapping outside or pressing back does nothing, and both buttons are disabled;
    // Confirm also needs a non-blank password.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onCancel() },
        confirmButton = {
            TextButton({ scope.launch { managerConfirmAuth(model, onConfirm, busy, password, mfa, error) } }, enabled = password.value.isNotBlank() && !busy.value) { Text("Confirm") }
        },
        dismissButton = { TextButton(onCancel, enabled = !busy.value) { Text("Cancel") } },
        title = { Text("Confirm it's you") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("This change needs a recent sign-in check.", style = MaterialTheme.typography.bodySmall, color = ManagerMuted)
                OutlinedTextField(
                    password.value, { password.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                // Only digits are kept, and at most six: typing "12 34-567" leaves "123456".
                ManagerInput("Authenticator code · if enabled", mfa.value, { mfa.value = it.filter(Char::isDigit).take(6) }, number = true)
                // Shown only while the error holder is non-null.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }
    )
}

/** A plain log row of the owner center: title, one detail line and when it happened. */
@Composable internal fun ManagerRecord(title: String, subtitle: String, meta: String) = OutlinedCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
        // The timestamp line is dropped when blank, and the card itself takes no clicks.
        if (meta.isNotBlank()) Text(meta, style = MaterialTheme.typography.labelSmall, color = ManagerMuted)
    }
}

/** One insights metric: its label and value (TZS when its key ends in _minor), with the change when given. */
@Composable internal fun ManagerMetricRow(metric: JSONObject) = OutlinedCard(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(metric.optString("label"), style = MaterialTheme.typography.bodySmall, color = ManagerMuted)
        // A key ending in _minor shows the value through money with the TZS prefix; any other key
        // shows the whole number as is.
        Text(if (metric.optString("key").endsWith("_minor")) "TZS ${money(metric.optLong("value"))}" else metric.optLong("value").toString(), style = MaterialTheme.typography.headlineSmall)
        // The hint line depends only on the key being present.
        if (metric.has("hint")) Text(metric.optString("hint"), style = MaterialTheme.typography.labelSmall)
    }
}
