package tz.co.julio.replica.manager

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject
import tz.co.julio.replica.R

/** The text of [key], blank when it is missing or null. */
internal fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

/** What the approval asks for, with its amount where the payload gives one. */
internal fun friendlyMoneyTitle(approval: JSONObject): String {
    val amount = approval.optJSONObject("payload")?.takeIf { it.has("amount_minor") }?.let { " · TZS ${money(it.optLong("amount_minor"))}" }.orEmpty()
    return (if (approval.str("kind") == "receipt_review") "Receipt acceptance request" else "Customer-message draft") + amount
}

/** The approval's payload with who asked and until when, for the details dialog. */
internal fun friendlyApprovalDetail(approval: JSONObject): JSONObject =
    JSONObject((approval.optJSONObject("payload") ?: JSONObject()).toString()).put("submitted_by", approval.str("submitted_by")).put("expires_at", approval.str("expires_at"))

internal fun approvalStatusLabel(context: Context, status: String): String = context.getString(
    when (status) { "approved" -> R.string.manager_approval_approved; "rejected" -> R.string.manager_approval_rejected; else -> R.string.manager_approval_pending },
)

@Composable internal fun StatusChip(label: String) = ManagerStatus(label)

@Composable internal fun ManagerCard(content: @Composable ColumnScope.() -> Unit) = ManagerPanel(content = content)

@Composable internal fun ManagerError(error: String?) {
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
