/*
 * Keeps an optional lock for the Manager app. Whether the lock is on is saved in the manager-lock
 * preferences, and whether the app is locked right now is held in Compose state. load reads the
 * setting and always relocks, and choose saves a new setting and unlocks. authenticate shows a
 * BiometricPrompt, or the activity's phone-credential check when the prompt can't be used. The
 * switch saves a new value only after authenticate succeeds.
 */
package tz.co.julio.replica.manager

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import tz.co.julio.replica.PhIcons

object ManagerLocalLock {
    /**
     * This is Compose state, so the UI that reads it recomposes when load or choose changes it,
     * and only this object can set it.
     */
    var enabled by mutableStateOf(false)
        private set
    /**
     * It starts true and load sets it true again. In this file only choose and a successful prompt
     * clear it.
     */
    var locked by mutableStateOf(true)
    /**
     * This is a plain field, not Compose state. It only blocks a second prompt while one is open,
     * and success or an error clears it.
     */
    var authenticating = false
    /**
     * A missing preference reads as false. The app relocks whatever value was saved, so every load
     * starts locked.
     */
    fun load(c: Context) { enabled = c.getSharedPreferences("manager-lock", Context.MODE_PRIVATE).getBoolean("enabled", false); locked = true }
    /**
     * apply() writes the preference in the background, while the values in memory change at once.
     */
    fun choose(c: Context, value: Boolean) { c.getSharedPreferences("manager-lock", Context.MODE_PRIVATE).edit().putBoolean("enabled", value).apply(); enabled = value; locked = false }
    // API 30+ lets the prompt accept the device credential directly; older versions
    // offer the phone lock through the prompt's negative button instead.
    fun authenticate(activity: ManagerActivity, done: (Boolean, String?) -> Unit) {
        val credential = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val authenticators = if (credential) BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL else BiometricManager.Authenticators.BIOMETRIC_STRONG
        // If the chosen authenticators can't be used, for example when nothing is enrolled, the
        // activity's own credential check gets done unchanged. This path runs before the
        // authenticating guard.
        if (BiometricManager.from(activity).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) { activity.confirmPhoneCredential(done); return }
        // A repeated call is dropped while a prompt is open, and done is never called for that
        // call.
        if (authenticating) return
        authenticating = true
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            // onAuthenticationFailed is not overridden, so a rejected attempt leaves the prompt
            // open and the flag set. Only success or a terminal error resets the flag.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { authenticating = false; locked = false; done(true, null) }
            override fun onAuthenticationError(code: Int, message: CharSequence) {
                authenticating = false
                // The "Use phone lock" button falls back to the phone credential.
                if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) activity.confirmPhoneCredential(done) else done(false, message.toString())
            }
        })
        // The negative button text is set only below API 30, because the builder rejects it when
        // DEVICE_CREDENTIAL is allowed and needs it when that is not allowed.
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Unlock Replica Manager").setSubtitle("Confirm access on this phone").setAllowedAuthenticators(authenticators).apply { if (!credential) setNegativeButtonText("Use phone lock") }.build())
    }
}

/**
 * Toggle for the Manager app's phone lock; changing it requires device authentication first.
 */
@Composable
fun ManagerLocalLockSwitch(context: Context) {
    var lockError by remember { mutableStateOf<String?>(null) }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Phone lock / biometrics",
                modifier = Modifier.weight(1f),
            )
            val enabled = ManagerLocalLock.enabled
            // checked follows ManagerLocalLock.enabled, so the switch moves only after
            // authentication succeeds and choose saves nextValue. If the context is not a
            // ManagerActivity, the tap is ignored.
            Switch(
                checked = enabled,
                onCheckedChange = { nextValue ->
                    val activity = context as? ManagerActivity ?: return@Switch
                    ManagerLocalLock.authenticate(activity) { success, error ->
                        if (success) ManagerLocalLock.choose(context, nextValue)
                        // Success passes a null error, so this clears any earlier message.
                        lockError = error
                    }
                },
            )
        }
        lockError?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Full-screen gate shown while the Manager app is locked.
 */
@Composable
fun ManagerLockedScreen(activity: ManagerActivity) {
    var lockError by remember { mutableStateOf<String?>(null) }
    Box(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                PhIcons.Regular.security,
                null,
                modifier = Modifier.size(64.dp),
                tint = ManagerGreen,
            )
            Text("Your workspace is locked", style = androidx.compose.material3.MaterialTheme.typography.headlineSmall)
            Text(
                "Unlock with your phone's biometrics or screen lock. Sensitive server actions still require fresh account confirmation.",
                color = ManagerMuted,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
            // The success flag is ignored here, because on the prompt path
            // onAuthenticationSucceeded already sets locked to false. Only the error is shown.
            Button(
                onClick = { ManagerLocalLock.authenticate(activity) { _, error -> lockError = error } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                Text("Unlock")
            }
            lockError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
