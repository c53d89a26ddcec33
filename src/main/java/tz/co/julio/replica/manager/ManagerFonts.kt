package tz.co.julio.replica.manager

import android.content.Context
import android.graphics.Typeface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

object ManagerFonts {
  val options = linkedMapOf(
    "rounded" to "Rounded · Easy reading",
    "manrope" to "Manrope · Clean",
    "outfit" to "Outfit · Modern",
    "serif" to "Editorial",
    "mono" to "Monospace",
    "system" to "Device default",
  )
  /**
   * linkedMapOf keeps insertion order, so settings list sizes as declared.
   */
  val sizes = linkedMapOf("standard" to 1f, "comfortable" to 1.1f, "large" to 1.2f)
  /**
   * Compose state, so readers recompose on change; only this object can write it.
   */
  var current by mutableStateOf("rounded"); private set
  var size by mutableStateOf("comfortable"); private set
  var strong by mutableStateOf(false); private set

  /**
   * Unknown or missing stored ids fall back to the default, so a stale preference never leaves an
   * invalid selection.
   */
  fun normalize(value: String?): String = value?.takeIf(options::containsKey) ?: "rounded"
  fun normalizeSize(value: String?): String = value?.takeIf(sizes::containsKey) ?: "comfortable"

  fun load(context: Context) {
    val prefs = context.getSharedPreferences("manager-fonts", Context.MODE_PRIVATE)
    current = normalize(prefs.getString("family", null))
    size = normalizeSize(prefs.getString("size", null))
    strong = prefs.getBoolean("strong", false)
  }

  fun choose(context: Context, id: String) {
    // Throws on an unknown id before anything is persisted.
    require(id in options)
    // apply() saves in the background; the in-memory state updates at once.
    context.getSharedPreferences("manager-fonts", Context.MODE_PRIVATE).edit().putString("family", id).apply()
    current = id
  }

  fun chooseSize(context: Context, id: String) {
    require(id in sizes)
    context.getSharedPreferences("manager-fonts", Context.MODE_PRIVATE).edit().putString("size", id).apply()
    size = id
  }

  fun chooseStrong(context: Context, value: Boolean) {
    context.getSharedPreferences("manager-fonts", Context.MODE_PRIVATE).edit().putBoolean("strong", value).apply()
    strong = value
  }
}

/**
 * Matching runs on the normalized id, not the raw one. Outfit and Manrope come from bundled app
 * resources, serif and mono use the platform's generic families, and rounded is looked up by the
 * family name "sans-serif-rounded" when the typeface is created.
 */
fun managerFontFamily(id: String): FontFamily =
    when (ManagerFonts.normalize(id)) {
        "outfit" -> FontFamily(Font(R.font.outfit))
        "manrope" -> FontFamily(Font(R.font.manrope))
        "serif" -> FontFamily.Serif
        "mono" -> FontFamily.Monospace
        "rounded" -> FontFamily(Typeface.create("sans-serif-rounded", Typeface.NORMAL))
        else -> FontFamily.Default
    }

/*
 * Maps stored font ids to Compose font families and shows a bottom sheet where the user picks a
 * font style, a reading size and a stronger-text switch. managerFontFamily normalizes the id
 * through ManagerFonts.normalize first, and anything unmatched falls back to FontFamily.Default,
 * so an unknown id still renders. The sheet holds no state of its own. It reads
 * ManagerFonts.options, current, sizes, size and strong to mark the selected rows, and each tap
 * passes the context and chosen value to the matching ManagerFonts choose call. The sheet closes
 * only through the dismiss callback.
 */
@Composable
internal fun ManagerFontStyles(dismiss: () -> Unit) {
    // The context is read once here so the click lambdas below can hand it to the ManagerFonts
    // choose calls along with the id.
    val c = LocalContext.current
    // A swipe or a scrim tap calls the same dismiss callback as the Done button.
    ModalBottomSheet(onDismissRequest = dismiss) {
        // fillMaxHeight(.92f) caps the sheet at 92% of the available height, and verticalScroll
        // lets longer content scroll inside that cap. navigationBarsPadding keeps the Done button
        // above the system navigation bar.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(.92f).verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ManagerSection("Font styles", "Choose the same offline font styles available in Replica.")
            Text(
                "Applies immediately throughout Manager on this phone, including sign-in and every workspace. Your choice stays after restarting. Android's own text-size setting still applies.",
                style = MaterialTheme.typography.bodySmall, color = managerMuted,
            )
            ManagerPanel {
                Text("Manrope is the default. The other styles never download or change automatically.")
            }
            // Each option is destructured into an id and a title. A card is highlighted when
            // ManagerFonts.current equals its id, so a current value matching no option leaves
            // every card unselected.
            ManagerFonts.options.forEach { (id, title) ->
                val selected = ManagerFonts.current == id
                // Putting selectable on the whole Surface makes the entire card the touch target
                // and reports it to accessibility services as a radio button.
                Surface(
                    Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton) {
                        ManagerFonts.choose(c, id)
                    },
                    shape = MaterialTheme.shapes.large,
                    color =
                        if (selected) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.surface
                        },
                    border =
                        BorderStroke(
                            1.dp,
                            if (selected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.outlineVariant
                            },
                        ),
                ) {
                    Row(
                        Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text column all the width left in the row, which
                        // keeps the radio button pinned at the end.
                        Column(Modifier.weight(1f)) {
                            // Each title and sample line is drawn in its own option's font through
                            // managerFontFamily(id), not in the current selection, so the list
                            // works as a preview.
                            Text(
                                title,
                                style = MaterialTheme.typography.titleMedium,
                                fontFamily = managerFontFamily(id),
                            )
                            Text(
                                "Clear words. Comfortable reading.",
                                style = MaterialTheme.typography.bodySmall,
                                fontFamily = managerFontFamily(id),
                            )
                        }
                        // The null onClick makes the radio purely visual, so the card's selectable
                        // is the only click handler and there are no two overlapping touch
                        // targets.
                        RadioButton(selected, null)
                    }
                }
            }
            ManagerSection(
                "Reading size",
                "Comfortable is slightly larger. This adds to your phone's text size.",
            )
            Column {
                // Rows follow the iteration order of the sizes map's keys. Each label is the key
                // with its first character uppercased, for example "comfortable" becomes
                // "Comfortable".
                ManagerFonts.sizes.keys.forEach { id ->
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            ManagerFonts.size == id,
                            role = Role.RadioButton,
                        ) {
                            // heightIn(min = 48.dp) keeps each size row at least at the common
                            // minimum touch-target height.
                            ManagerFonts.chooseSize(c, id)
                        }.heightIn(min = 48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(ManagerFonts.size == id, null)
                        Spacer(Modifier.width(12.dp))
                        Text(id.replaceFirstChar { it.uppercase() })
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Stronger text", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Make regular text easier to distinguish.",
                        style = MaterialTheme.typography.bodySmall, color = managerMuted,
                    )
                }
                // The switch shows ManagerFonts.strong and passes the new boolean, with the
                // context, to chooseStrong.
                Switch(ManagerFonts.strong, { ManagerFonts.chooseStrong(c, it) })
            }
            Text(
                "Font licenses are available in Manage → Third-party notices. No font " +
                    "download or sign-in is needed to keep your selection.",
                style = MaterialTheme.typography.labelSmall, color = managerMuted,
            )
            // Done only closes the sheet, because every choice above was already applied when it
            // was tapped.
            Button(onClick = dismiss, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Done") }
        }
    }
}
