/*
 * Holds fixed pieces of the manager home screen as composable lambdas, each built once when the
 * object is first used and then reused by every caller. None of them reads parameters or state, so
 * each always draws the same text, icon or spacing. The receiver type decides where a piece fits:
 * LazyItemScope pieces go in lazy list items, RowScope pieces are button content laid out in a
 * row, and receiver-less ones fill plain slots such as icons or placeholders.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tz.co.julio.replica.PhIcons

// Stateless content blocks used by the manager control home screen.
internal object ComposableSingletonsManagerControlHome {
/**
 * No progress value is passed, so the bar runs indeterminate across the full width.
 */
internal val progressItem: @Composable LazyItemScope.() -> Unit =
{
LinearProgressIndicator(Modifier.fillMaxWidth()
)
}
/**
 * The text is the icon's content description, so screen readers announce what the edit icon does.
 */
internal val editShortcutsIcon: @Composable () -> Unit =
{
Icon(PhIcons.regular.edit, "Personalize shortcuts")
}
internal val attentionSectionItem: @Composable LazyItemScope.() -> Unit =
{
ManagerSection("Needs your attention", "Real work \u00b7 prioritized for your access")
}
internal val attentionEmptyItem: @Composable LazyItemScope.() -> Unit =
{
ManagerEmpty("You're up to date", "New customer inquiries, orders, receipts and stock alerts will appear here when they need you.")
}
/**
 * The icon has no description because the text beside it already names the action; the 8dp spacer
 * keeps the 18dp icon apart from the label.
 */
internal val assistantButtonContent: @Composable RowScope.() -> Unit =
{
Icon(PhIcons.regular.autoAwesome, null,
Modifier.size(18.dp))
Spacer(Modifier.width(8.dp))
Text("Open on-device assistant")
}
internal val assistantSpacerItem: @Composable LazyItemScope.() -> Unit =
{
Spacer(Modifier.height(12.dp))
}
internal val saveShortcutsButtonContent: @Composable RowScope.() -> Unit =
{
Text("Save shortcuts")
}
internal val workHeadingItem: @Composable LazyItemScope.() -> Unit =
{
ManagerHeading("Your work", "Tools selected for your business role", PhIcons.regular.checklist)
}
/**
 * A status marker, a title and a muted note are stacked inside a single panel.
 */
internal val advertisingPanelItem: @Composable LazyItemScope.() -> Unit =
{
ManagerPanel {
ManagerStatus("planned")
Text("Advertising & ad billing",
style = MaterialTheme.typography.titleMedium)
Text("Paid campaigns are not enabled. Your public Showcase and organic business publications continue to work.",
color = managerMuted,
style = MaterialTheme.typography.bodySmall)
}
}
/**
 * This placeholder and the leading icon below take no receiver, matching plain composable slots.
 */
internal val searchPlaceholder: @Composable () -> Unit =
{
Text("Products, customers, order numbers\u2026")
}
internal val searchLeadingIcon: @Composable () -> Unit =
{
Icon(PhIcons.regular.search, null)
}
internal val searchIntroItem: @Composable LazyItemScope.() -> Unit =
{
ManagerEmpty("Everything within reach", "Search uses your current business and role. Customer notes and private payment evidence are never included in broad search.")
}
/**
 * A separate empty state from the search intro above, carrying its own wording.
 */
internal val searchNoResultsItem: @Composable LazyItemScope.() -> Unit =
{
ManagerEmpty("No matching records", "Try a listing title, customer name or order number.")
}
}
