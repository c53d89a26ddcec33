/*
 * Prepares the starting values, field list and endpoint for a payment-instruction form, then hands
 * editing and saving to ManagerFormSheet.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Creates or edits one of the business's payment instructions (how customers pay), saved to payment-methods. */
@Composable
internal fun ManagerPaymentSheet(model: ManagerModel, b: JSONObject, method: JSONObject?, onSaved: () -> Unit, onDismiss: () -> Unit) {
    // Parsing the record's JSON text gives the form its own object, separate from the caller's
    // method; with no method it starts as active mobile money.
    val values = JSONObject((method ?: JSONObject().put("kind", "mobile_money").put("active", true)).toString())
    val fields = listOf(
        ManagerField("kind", "Method", "choice", listOf("mobile_money" to "Mobile money", "bank" to "Bank transfer", "cash" to "Cash on delivery")),
        ManagerField("label", "Name customers see"),
        ManagerField("account_name", "Account name", optional = true),
        ManagerField("account_number", "Number or account", optional = true),
        ManagerField("instructions", "Instructions for customers", "longtext", optional = true),
        ManagerField("active", "Show to customers", "boolean"),
    )
    // getString throws when b has no id.
    ManagerFormSheet(model, "Payment instructions", "businesses/${b.getString("id")}/payment-methods", values, fields, onSaved, onDismiss)
}
