/*
 * Holds the Manager's theme choice as Compose state, so UI reading current recomposes when it
 * changes. Call load once to read the stored value; choose persists a new one and updates current.
 */
package tz.co.julio.replica.manager

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
