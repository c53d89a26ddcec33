package tz.co.julio.replica.manager

/**
 * Defaults describe a required free-text field with no choices.
 */
data class ManagerField(
    val key: String,
    val label: String,
    val type: String = "text",
    val choices: List<Pair<String, String>> = emptyList(),
    val optional: Boolean = false,
    /** A long text its screen marks as large; the sheet gives every longtext the same taller box. */
    val large: Boolean = false,
)
