/*
 * Builds a ManagerFailure from an error body, using the first non-blank field error as its
 * message, else "message", else the fallback.
 */
package tz.co.julio.replica.manager

import org.json.JSONObject

fun managerResponseFailure(status: Int, json: JSONObject, fallback: String): ManagerFailure {
    val errors = json.optJSONObject("errors")?.let { fields ->
        fields.keys().asSequence().associateWith { key ->
            fields.optJSONArray(key)?.optString(0) ?: fields.optString(key)
        }
    }.orEmpty()
    return ManagerFailure(
        status,
        errors.values.firstOrNull()?.takeIf(String::isNotBlank)
            ?: json.optString("message").ifBlank { fallback }, errors
    )
}
