/*
 * Holds ready-made composable lambdas (button labels, standalone icons and lazy-list items) that
 * the manager control pages pass into slot parameters. Each is a top-level val, so it is built
 * once and the same lambda instance is reused on every recomposition. The receiver type decides
 * where each one fits: RowScope for button content, LazyItemScope for a list item, and no receiver
 * for icon slots.
 */
@file:Suppress("ktlint:standard:max-line-length")

package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tz.co.julio.replica.PhIcons

// Shared stateless content used by the manager control pages.

internal val loadEarlierOrdersLabel: @Composable (RowScope.() -> Unit) = { Text("Load earlier orders") }

/**
 * The icon's contentDescription is null because the text beside it already names the action, and
 * the 8dp spacer keeps the 18dp icon apart from that text.
 */
internal val createHandoverCodeLabel: @Composable (RowScope.() -> Unit) = { Icon(PhIcons.regular.verified, contentDescription = null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("Create secure handover code") }

/**
 * This icon stands without text, so its contentDescription gives accessibility services the only
 * label.
 */
internal val closeOrderIcon: @Composable (() -> Unit) = { Icon(PhIcons.regular.close, contentDescription = "Close order") }

/**
 * Passes a title and a subtitle to ManagerSection so that it renders as one lazy list row.
 */
internal val packingChecklistItem: @Composable (LazyItemScope.() -> Unit) = { ManagerSection("Packing checklist", "Verify quantities before creating a handover code") }

internal val confirmLabel: @Composable (RowScope.() -> Unit) = { Text("Confirm") }

internal val refreshOrdersIcon: @Composable (() -> Unit) = { Icon(PhIcons.regular.refresh, contentDescription = "Refresh orders") }

internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text("Cancel") }


/**
 * No progress value is given, so the bar is indeterminate and stretches to the full item width.
 */
internal val loadingIndicatorItem: @Composable (LazyItemScope.() -> Unit) = { LinearProgressIndicator(Modifier.fillMaxWidth()) }

internal val emptyCustomersItem: @Composable (LazyItemScope.() -> Unit) = { ManagerEmpty("Ready for relationships", "Customers appear when they inquire or place an order.") }

internal val loadMoreCustomersLabel: @Composable (RowScope.() -> Unit) = { Text("Load more customers") }

internal val openCustomerConversationLabel: @Composable (RowScope.() -> Unit) = { Text("Open customer conversation") }

internal val openOrderLabel: @Composable (RowScope.() -> Unit) = { Text("Open order") }

/**
 * Like the other standalone icons, it carries its own content description because no visible text
 * accompanies it.
 */
internal val scanHandoverCodeIcon: @Composable (() -> Unit) = { Icon(PhIcons.regular.cameraAlt, contentDescription = "Scan handover code") }
