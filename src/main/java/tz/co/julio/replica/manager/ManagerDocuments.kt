/*
 * Renders a Save button that opens the system create-document picker and writes the given text to
 * the chosen file on the IO dispatcher, showing any failure in red under the button. Before
 * writing, it checks that the repository has a connection and a cached lease. managerOrderDocument
 * separately turns an order JSON object into a plain-text summary of its header, items, amounts
 * and states.
 */
package tz.co.julio.replica.manager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun ManagerSaveDocument(
    model: ManagerModel,
    name: String,
    text: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last failure message; it is kept across recomposition and cleared only after a
    // successful write.
    var error by remember { mutableStateOf<String?>(null) }
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri ->
        if (uri != null) scope.launch {
            try {
                // Saving requires a live connection and a cached business lease.
                require(model.repository.connection() != null && model.repository.cachedLease()) {
                    "Connect to verify business access."
                }
                withContext(Dispatchers.IO) {
                    // A null stream still reaches use, and checkNotNull turns that into the
                    // "Destination unavailable." message.
                    context.contentResolver.openOutputStream(uri)?.bufferedWriter()
                        .use { writer ->
                            checkNotNull(writer) { "Destination unavailable." }
                            writer.write(text)
                        }
                }
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure with a null message leaves no error text shown.
                error = e.message
            }
        }
    }
    OutlinedButton(
        onClick = { save.launch("$name.txt") },
    ) {
        Text("Save")
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * Missing keys do not fail: optString gives an empty string and optLong or optInt give zero.
 */
fun managerOrderDocument(o: JSONObject): String = buildString {
    appendLine(o.optString("business_name"))
    appendLine("Order ${o.optString("number")}")
    appendLine(o.optString("created_at"))
    o.objects("items").forEach {
        appendLine(
            "${it.optString("title")} x ${it.optInt("quantity")} · " +
                "TZS ${money(it.optLong("subtotal_minor"))}",
        )
    }
    appendLine("Delivery: TZS ${money(o.optLong("delivery_fee_minor"))}")
    appendLine("Total: TZS ${money(o.optLong("total_minor"))}")
    appendLine("Order: ${o.optString("state")}")
    appendLine("Payment: ${o.optString("payment_state")}")
    appendLine("This is an order record, not a tax invoice or proof of provider-verified payment.")
}
