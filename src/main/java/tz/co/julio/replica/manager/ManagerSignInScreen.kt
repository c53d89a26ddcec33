/*
 * Renders Manager's sign-in screen as one scrolling column that switches between two modes
 * depending on whether state.authChallenge is set. When it is set, the screen asks for an
 * authenticator or recovery code. Otherwise it shows a consent checkbox, a Google button and
 * identifier and password fields. Typed input lives in local remembered state, each submit or
 * cancel goes to model, and the screen only changes mode when a new ManagerState arrives. While
 * state.loading or state.connecting is true, every field and button is disabled and a spinner is
 * shown.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun ManagerSignInScreen(
    model: ManagerModel,
    activity: ManagerActivity,
    state: ManagerState
) {
    // These are remembered without keys at the top of the function, not inside a branch, so they
    // survive switching into and out of the challenge view.
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Keyed on state.authChallenge, so a new or cleared challenge resets the code and the recovery
    // toggle to their defaults instead of carrying a code over from an earlier challenge.
    var mfaCode by remember(state.authChallenge) { mutableStateOf("") }
    var useRecovery by remember(state.authChallenge) { mutableStateOf(false) }
    // Consent is not keyed, so it stays ticked after a challenge is cancelled while this screen
    // stays composed.
    var consentAccepted by remember { mutableStateOf(false) }
    // The single flag that disables every input and action and that shows the spinner at the
    // bottom.
    val busy = state.loading || state.connecting
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 26.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Image(
            painterResource(R.drawable.manager_logo),
            "Replica Manager",
            Modifier.size(132.dp).align(Alignment.CenterHorizontally)
        )
        Text(
            if (state.authChallenge != null) "Verify it’s you" else "Your business.\nYour Replica account.",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            "Sign in here in Manager. Your personal Replica Inbox, calls and private media stay separate.",
            style = MaterialTheme.typography.bodyMedium
        )
        // A non-null challenge selects the second-factor branch, and the primary sign-in form is
        // hidden.
        if (state.authChallenge != null) {
            Text(if (useRecovery) "Enter one unused recovery code from your Replica account." else "Enter the six-digit code from your authenticator app.")
            OutlinedTextField(
                mfaCode,
                {
                    // The cap follows the mode: pasting "12345678" in authenticator mode keeps
                    // "123456", while recovery mode accepts up to 100 characters.
                    mfaCode = it.take(if (useRecovery) 100 else 6)
                },
                Modifier.fillMaxWidth(),
                label = { Text(if (useRecovery) "Recovery code" else "Authentication code") },
                singleLine = true,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = if (useRecovery) KeyboardType.Text else KeyboardType.NumberPassword)
            )
            // The code is cleared straight after handing it to the model, and the button needs a
            // non-blank code and an idle state.
            Button(
                { model.verifyMfa(mfaCode, useRecovery); mfaCode = "" },
                Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy && mfaCode.isNotBlank()
            ) {
                Text("Verify")
            }
            TextButton(
                {
                    // Flipping the mode also changes the length cap and keyboard type, so the code
                    // is cleared below. Otherwise a 20-character recovery code would stay in a
                    // field now limited to 6.
                    useRecovery = !useRecovery
                    mfaCode = ""
                },
                enabled = !busy
            ) { Text(if (useRecovery) "Use authenticator code" else "Use a recovery code") }
            // Cancelling is left to the model. This screen returns to the primary form only once
            // state.authChallenge comes back null.
            TextButton({ model.cancelAuthentication() }, enabled = !busy) {
                Text(
                    "Use another Replica account"
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This checkbox gates both the Google button and the password Sign in button.
                Checkbox(consentAccepted, { consentAccepted = it }, enabled = !busy)
                Text(
                    "Allow Manager to access my authorized business workspaces—not my personal chats or platform administration.",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            OutlinedButton(
                { model.signInGoogle(activity) },
                Modifier.fillMaxWidth().height(52.dp),
                enabled = consentAccepted && !busy
            ) { Text("Continue with Google") }
            HorizontalDivider()
            Text("Or use your Replica account", style = MaterialTheme.typography.labelLarge)
            // Input is capped at 255 characters as it is typed.
            OutlinedTextField(
                identifier,
                { identifier = it.take(255) },
                Modifier.fillMaxWidth(),
                label = { Text("Email, username or phone number") },
                singleLine = true,
                enabled = !busy
            )
            // Input is capped at 1024 characters and masked on screen.
            OutlinedTextField(
                password,
                { password = it.take(1024) },
                Modifier.fillMaxWidth(),
                label = { Text("Password") },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            Button(
                {
                    // The identifier is kept after submitting, but the password is cleared below,
                    // so a retry needs only the password typed again.
                    model.signIn(identifier, password)
                    password = ""
                },
                Modifier.fillMaxWidth().height(52.dp),
                enabled = consentAccepted && !busy && identifier.isNotBlank() && password.isNotBlank()
            ) {
                Text("Sign in")
            }
            Text(
                "Use an existing verified Replica account. Google must already be linked to it. You can revoke this Manager installation independently in Settings.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The spinner appears in both modes whenever loading or connecting is set.
        if (busy) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            CircularProgressIndicator(
                Modifier.size(26.dp)
            )
        }
        Text("Replica Manager · Test build 0.1.8", style = MaterialTheme.typography.labelSmall)
    }
}
