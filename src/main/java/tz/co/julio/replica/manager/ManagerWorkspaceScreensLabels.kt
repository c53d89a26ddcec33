/*
 * Holds fixed composable lambdas for the manager workspace screens: the branding, publishing and
 * brand library part, and the sync center. Values with a LazyItemScope receiver fill one item of a
 * lazy list, such as a heading, section title, note, empty state or loading bar. Values with a
 * RowScope receiver are the text inside a button or other row slot. Each is a val of a singleton
 * object, so it is built once and every caller gets the same lambda instance on each
 * recomposition. None of them reads or keeps state, and all text is fixed English.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tz.co.julio.replica.PhIcons

/** Shared, stateless composable lambdas used by the manager workspace screens. */
// Named apart from the ComposableSingletons class that Compose makes for ManagerWorkspaceScreens.kt.
internal object ManagerWorkspaceScreensLabels {
    /**
     * Unlike the ManagerSection titles below, which carry no icon, this heading takes a PhIcons
     * icon as well as a title and subtitle.
     */
    internal val brandingHeading: @Composable (LazyItemScope.() -> Unit) = {
        ManagerHeading(title = "Logo, banner & publishing", subtitle = "Shape how customers see your business.", icon = PhIcons.Regular.Image)
    }

    internal val businessIdentitySection: @Composable (LazyItemScope.() -> Unit) = {
        ManagerSection(title = "Business identity", subtitle = "Choose a logo and a wide banner. Each upload is applied to its slot after safety checks finish.")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these labels can be
     * passed straight in as a button's content.
     */
    internal val removeLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Remove")
    }

    /**
     * Uses the small body style and the muted manager color so it reads as a side note rather than
     * a heading.
     */
    internal val removeNote: @Composable (LazyItemScope.() -> Unit) = {
        Text(text = "Removing a logo or banner does not delete its file. You can reuse it from the library below.", style = MaterialTheme.typography.bodySmall, color = managerMuted)
    }

    internal val publishingSection: @Composable (LazyItemScope.() -> Unit) = {
        ManagerSection(title = "Publishing & orders")
    }

    internal val editPublishingLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Edit publishing & ordering")
    }

    internal val brandLibrarySection: @Composable (LazyItemScope.() -> Unit) = {
        ManagerSection(title = "Brand library", subtitle = "Reuse an uploaded image as your logo or banner.")
    }

    internal val useAsLogoLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Use as logo")
    }

    internal val useAsBannerLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Use as banner")
    }

    /**
     * This draws a full-width indeterminate bar, a value of its own, so each list has its own
     * instance.
     */
    internal val loadingBar: @Composable (LazyItemScope.() -> Unit) = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val syncCenterHeading: @Composable (LazyItemScope.() -> Unit) = {
        ManagerHeading(title = "Sync center", subtitle = "Pending is not delivered. Review conflicts without overwriting newer records.", icon = PhIcons.Regular.CloudSync)
    }

    internal val syncedEmpty: @Composable (LazyItemScope.() -> Unit) = {
        ManagerEmpty(title = "Everything is synced", message = "No queued Manager actions on this installation.")
    }

    internal val retryLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Retry")
    }

    internal val discardQueuedLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Discard queued action")
    }
}
