package tz.co.julio.replica.manager

import android.content.Context
import android.graphics.Typeface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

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
