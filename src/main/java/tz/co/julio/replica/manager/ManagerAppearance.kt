/*
 * Holds the Manager's theme choice as Compose state, so UI reading current recomposes when it
 * changes. Call load once to read the stored value; choose persists a new one and updates current.
 */
package tz.co.julio.replica.manager

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Local Manager-only theme choice, stored in the app's own preferences. */
object ManagerAppearance {
    /**
     * Keys are the stored values and values are display labels; linkedMapOf keeps this listing
     * order.
     */
    val options = linkedMapOf(
        "system" to "Use phone setting",
        "light" to "Light",
        "dark" to "Dark",
    )

    var current by mutableStateOf("system")
        private set

    /**
     * Unknown or absent values, such as null or "sepia", become "system".
     */
    fun normalize(value: String?): String =
        value?.takeIf(options::containsKey) ?: "system"

    fun load(context: Context) {
        current = normalize(
            context.getSharedPreferences("manager-appearance", Context.MODE_PRIVATE)
                .getString("theme", null),
        )
    }

    /**
     * require throws before anything is written if value is not an options key.
     */
    fun choose(context: Context, value: String) {
        require(value in options)
        context.getSharedPreferences("manager-appearance", Context.MODE_PRIVATE)
            .edit().putString("theme", value).apply()
        current = value
    }
}

val ManagerBrandGreen = Color(0xFF08795A)

/**
 * Only "dark" and "light", after normalize, force a mode; any other value follows the system
 * setting passed in.
 */
fun managerUsesDark(mode: String, systemDark: Boolean): Boolean = when (ManagerAppearance.normalize(mode)) {
    "dark" -> true
    "light" -> false
    else -> systemDark
}

/**
 * This reads the theme's primary, so it is the brand green in light mode and 0xFF88DBBD in dark
 * mode. ManagerBrandGreen stays fixed in both.
 */
val ManagerGreen: Color
    @Composable get() = MaterialTheme.colorScheme.primary

/**
 * The dark scheme defines nearly every slot, with the brand green kept as inversePrimary. The
 * light scheme sets only a few slots, and the rest take lightColorScheme defaults.
 */
fun managerColors(dark: Boolean): ColorScheme = if (dark) darkColorScheme(
    primary = Color(0xFF88DBBD), onPrimary = Color(0xFF003829),
    primaryContainer = Color(0xFF174D3A), onPrimaryContainer = Color(0xFFBEF4DC),
    inversePrimary = ManagerBrandGreen,
    secondary = Color(0xFFB5CCBE), onSecondary = Color(0xFF21352A),
    secondaryContainer = Color(0xFF374C40), onSecondaryContainer = Color(0xFFD0E8D9),
    background = Color(0xFF101A16), onBackground = Color(0xFFE2ECE5),
    surface = Color(0xFF15221C), onSurface = Color(0xFFE2ECE5),
    surfaceVariant = Color(0xFF35473E), onSurfaceVariant = Color(0xFFB7C9BD),
    inverseSurface = Color(0xFFE2ECE5), inverseOnSurface = Color(0xFF203027),
    error = Color(0xFFFFB4AB), onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A), onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF81968A), outlineVariant = Color(0xFF3E5146),
    surfaceBright = Color(0xFF34463B), surfaceDim = Color(0xFF101A16),
    surfaceContainer = Color(0xFF1D2D24), surfaceContainerHigh = Color(0xFF26372D),
    surfaceContainerHighest = Color(0xFF304237), surfaceContainerLow = Color(0xFF19271F),
) else lightColorScheme(
    primary = ManagerBrandGreen, onPrimary = Color.White,
    primaryContainer = Color(0xFFE4F4EC), onPrimaryContainer = ManagerBrandGreen,
    background = Color(0xFFF4F7F5), onBackground = Color(0xFF182822),
    surface = Color.White, onSurface = Color(0xFF182822),
    onSurfaceVariant = Color(0xFF687973),
    outlineVariant = Color(0xFFE6ECE7), surfaceContainer = Color(0xFFEDF3EF),
    surfaceContainerLow = Color(0xFFF6F9F7),
)

@Composable
fun ManagerAppearanceDialog(dismiss: () -> Unit) {
    // The context is read here during composition because the click lambdas below cannot read a
    // CompositionLocal themselves.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Appearance") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Choose how Manager looks on this phone. Your choice applies to every workspace and stays after restarting.", style = MaterialTheme.typography.bodySmall)
                // The radio button and the row both call choose, so tapping either selects that
                // option. The dialog stays open until Done or dismiss.
                ManagerAppearance.options.forEach { (value, label) ->
                    ListItem(
                        headlineContent = { Text(label) },
                        leadingContent = { RadioButton(selected = ManagerAppearance.current == value, onClick = { ManagerAppearance.choose(context, value) }) },
                        modifier = Modifier.clickable { ManagerAppearance.choose(context, value) },
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = dismiss) { Text("Done") } },
    )
}
