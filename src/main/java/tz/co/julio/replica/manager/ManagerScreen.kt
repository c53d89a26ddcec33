package tz.co.julio.replica.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The hub: the sign-in screen while not connected, otherwise the workspace shell with the selected
 * business, the error banner, and the appearance, font style and log-out entries.
 */
@Composable
fun ManagerScreen(model: ManagerModel, activity: ManagerActivity) {
    val state by model.state.collectAsState()
    var appearance by remember { mutableStateOf(false) }
    var fonts by remember { mutableStateOf(false) }
    // While offline, the cached account is shown only as long as its lease holds.
    if (state.offline) LaunchedEffect(Unit) {
        while (true) {
            model.expireOfflineLease()
            delay(30_000)
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            state.error?.let { error ->
                Surface(Modifier.fillMaxWidth().padding(12.dp), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
                        TextButton(model::clearError) { Text("Dismiss") }
                    }
                }
            }
            if (!state.connected) {
                ManagerSignInScreen(model, activity, state)
                return@Column
            }
            val business = state.businesses.firstOrNull { it.optString("id") == state.selected }
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                Text(business?.optString("name") ?: "Replica Manager", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                Text(state.userName, style = MaterialTheme.typography.bodySmall, color = ManagerMuted)
                ManagerSyncState(state.offline)
            }
            Row(Modifier.padding(horizontal = 8.dp)) {
                TextButton({ appearance = true }) { Text("Appearance") }
                TextButton({ fonts = true }) { Text("Font styles") }
                TextButton(model::logout) { Text("Log out") }
            }
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The workspace body follows: businesses and invitations, home, dashboard and modules.
            ManagerWorkspace(model, state, Modifier.weight(1f))
        }
    }
    if (appearance) ManagerAppearanceDialog { appearance = false }
    if (fonts) ManagerFontStyles { fonts = false }
    // A tapped notification's event, until its sheet is dismissed.
    state.event?.let { ManagerNotificationDetail(model, it, model::closeNotification) }
}
