package tz.co.julio.replica.manager

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

@Composable
fun ManagerDashboard(model: ManagerModel, b: JSONObject, open: (String) -> Unit) {
    // Keyed by business id, so switching business drops the previous dashboard and starts from an
    // empty object instead of showing stale figures.
    var dashboard by remember(b.optString("id")) { mutableStateOf(JSONObject()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    val context = LocalContext.current
    val state by model.state.collectAsState()

    // Reloads whenever the business or the recorded activity changes.
    LaunchedEffect(b.optString("id"), state.activity) {
        loading = true
        try {
            // A business without "id" makes getString throw here; the exception is caught below
            // and shown as the error message.
            val data = model.repository.cached("businesses/${b.getString("id")}/dashboard")
            dashboard = data.first
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = exception.message
        } finally {
            // Runs on success, failure and cancellation, so the progress bar never stays on after
            // a load ends.
            loading = false
        }
    }

    // With no "counts" block every tally falls back to the optInt default and reads 0.
    val counts = dashboard.optJSONObject("counts") ?: JSONObject()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item {
            Column {
                Text("Panel operativo", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold)
                // Requires "nombre" on the business; getString throws during composition if it is
                // absent.
                Text(b.getString("nombre"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
                Text(
                    b.optString("direccion").ifBlank { "Sin direccion registrada" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) }
        error?.let { message -> item { ErrorMessage(message) } }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TallyCard("Canjes 24h", counts.optInt("canjesDia", 0).toString(), Modifier.weight(1f))
                    TallyCard("Incidencias", counts.optInt("incidenciasPendientes", 0).toString(), Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TallyCard("Ganadores hoy", counts.optInt("ganadoresDia", 0).toString(), Modifier.weight(1f))
                    TallyCard("Premios UUID", counts.optInt("premios", 0).toString(), Modifier.weight(1f))
                }
            }
        }
        item {
            ManagerPanel {
                Text("Siguiente inspeccion", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold)
                Text(
                    "Escanea el QR del cliente y confirma el canje contra el orquestador.",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.ExtraBold
                )
                Text("Servidor: ${state.baseUrl}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(onClick = { open("scanner") }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.QrCodeScanner, null)
                    Text("Escanear", Modifier.padding(start = 8.dp))
                }
            }
        }
        // Titles are the item keys, so operationsFor must return unique titles or LazyColumn
        // rejects the duplicate key.
        items(operationsFor(b, counts), key = { it.title }) { operation ->
            Card(
                Modifier.fillMaxWidth().clickable {
                    // Matched by exact title: this entry only shows a notice and never navigates,
                    // so renaming it in operationsFor silently enables navigation to its
                    // destination.
                    if (operation.title == "Crear premio") Toast.makeText(context, "Selecciona un premio existente para asignacion controlada.", Toast.LENGTH_SHORT).show()
                    else open(operation.destination)
                },
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(operation.icon, null, tint = MaterialTheme.colorScheme.primary)
                    Column(Modifier.padding(horizontal = 14.dp).weight(1f)) {
                        Text(operation.title, fontWeight = FontWeight.ExtraBold)
                        Text(operation.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text(operation.count, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
