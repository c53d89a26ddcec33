/*
 * Builds a Material 3 typography from the ManagerFonts settings, plus shared Compose pieces for
 * manager screens: a rounded bordered panel, a sync-status row and an error panel with a retry
 * button. ManagerProblem places its content inside ManagerPanel, so both share the 24dp corners,
 * the outline border and the 20dp padding. managerTypography reads the current ManagerFonts values
 * by default, so callers get the stored choices unless they pass others.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tz.co.julio.replica.PhIcons

fun managerTypography(id: String = ManagerFonts.current, size: String = ManagerFonts.size, strong: Boolean = ManagerFonts.strong): Typography {
    // The size key is normalized before lookup, and getValue throws if that normalized key is
    // missing from ManagerFonts.sizes. The scale multiplies both font size and line height, so
    // with a factor of 1.1 the 16sp/24sp bodyLarge becomes 17.6sp/26.4sp.
    val f = managerFontFamily(id); val t = Typography(); val scale = ManagerFonts.sizes.getValue(ManagerFonts.normalizeSize(size)).toFloat()
    // Scales size and line height, applies the font family and picks the weight
    fun text(style: TextStyle, heading: Boolean = false) = style.copy(
        fontSize = style.fontSize * scale,
        fontWeight = if (heading) FontWeight.SemiBold else if (strong) FontWeight.Medium else style.fontWeight,
        fontFamily = f,
        lineHeight = style.lineHeight * scale
    )
    // The headline styles and titleLarge always get SemiBold, whatever strong is set to. Every
    // other style gets Medium when strong is true and otherwise keeps its default weight.
    return t.copy(
        displayLarge = text(t.displayLarge), displayMedium = text(t.displayMedium), displaySmall = text(t.displaySmall),
        headlineLarge = text(t.headlineLarge, true), headlineMedium = text(t.headlineMedium, true), headlineSmall = text(t.headlineSmall, true),
        titleLarge = text(t.titleLarge, true), titleMedium = text(t.titleMedium), titleSmall = text(t.titleSmall),
        bodyLarge = text(t.bodyLarge), bodyMedium = text(t.bodyMedium), bodySmall = text(t.bodySmall),
        labelLarge = text(t.labelLarge), labelMedium = text(t.labelMedium), labelSmall = text(t.labelSmall)
    )
}

/**
 * Children are spaced 12dp apart, and the border is drawn at 65% opacity.
 */
@Composable
fun ManagerPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Surface(modifier, shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = .65f))) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }

@Composable fun ManagerSyncState(cached: Boolean, at: String? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(if (cached) PhIcons.Regular.CloudOff else PhIcons.Regular.CheckCircle, null, Modifier.size(15.dp), tint = managerGreen)
        // The date suffix is added only when at is present and not blank, so a null or empty value
        // shows just "Server confirmed".
        Text(if (cached) "Saved on this phone · reconnect to confirm changes" else "Server confirmed${at?.takeIf { it.isNotBlank() }?.let { " · ${managerDate(it)}" } ?: ""}", color = managerMuted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable fun ManagerProblem(message: String, retry: () -> Unit) = ManagerPanel {
    Text("Let's get this back on track", style = MaterialTheme.typography.titleMedium)
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    // The button calls retry directly and does not clear the message itself.
    TextButton(retry) { Text("Try again") }
}
