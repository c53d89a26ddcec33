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
    internal val `lambda$1140309755`: @Composable (LazyItemScope.() -> Unit) = {
        ManagerHeading(title = "Logo, banner & publishing", subtitle = "Shape how customers see your business.", icon = PhIcons.Regular.Image)
    }

    internal val `lambda$1303467886`: @Composable (LazyItemScope.() -> Unit) = {
        ManagerSection(title = "Business identity", subtitle = "Choose a logo and a wide banner. Each upload is applied to its slot after safety checks finish.")
    }

    /**
     * The RowScope receiver means this label can only be placed where a Row scope is supplied, not
     * directly as a list item.
     */
    internal val `lambda$400671625`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Remove")
    }

    /**
     * The bodySmall style and managerMuted colour keep this note secondary to the identity
     * controls around it.
     */
    internal val `lambda$1488895654`: @Composable (LazyItemScope.() -> Unit) = {
        Text(text = "Removing a logo or banner does not delete its file. You can reuse it from the library below.", style = MaterialTheme.typography.bodySmall, color = managerMuted)
    }

    internal val `lambda$2137123111`: @Composable (LazyItemScope.() -> Unit) = {
        ManagerSection(title = "Publishing & orders")
    }

    internal val `lambda$-1635822055`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Edit publishing & ordering")
    }

    internal val `lambda$-213161814`: @Composable (LazyItemScope.() -> Unit) = {
        ManagerSection(title = "Brand library", subtitle = "Reuse an uploaded image as your logo or banner.")
    }

    internal val `lambda$580968129`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Use as logo")
    }

    internal val `lambda$-1160837270`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Use as banner")
    }

    /**
     * This draws the same full-width indeterminate bar as the lambda above, but as a separate
     * value, so each list has its own instance.
     */
    internal val `lambda$-1111797911`: @Composable (LazyItemScope.() -> Unit) = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * The subtitle tells users that pending is not delivered and that conflicts are reviewed
     * without overwriting newer records.
     */
    internal val `lambda$2138396742`: @Composable (LazyItemScope.() -> Unit) = {
        ManagerHeading(title = "Sync center", subtitle = "Pending is not delivered. Review conflicts without overwriting newer records.", icon = PhIcons.Regular.CloudSync)
    }

    /**
     * The message speaks of this installation only, since it shows when the list of queued Manager
     * actions is empty.
     */
    internal val `lambda$-278914015`: @Composable (LazyItemScope.() -> Unit) = {
        ManagerEmpty(title = "Everything is synced", message = "No queued Manager actions on this installation.")
    }

    internal val `lambda$-282425513`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Retry")
    }

    internal val `lambda$-876289088`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Discard queued action")
    }
}
