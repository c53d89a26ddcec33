package tz.co.julio.replica.manager

import android.content.Context
import android.os.Build

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

object ManagerLocalLock {
    /**
     * This changes only through load or choose.
     */
    var enabled by mutableStateOf(false)
        private set
    var locked by mutableStateOf(true)
    var authenticating = false
    /**
     * The app relocks on every load, whatever the saved setting.
     */
    fun load(c: Context) { enabled = c.getSharedPreferences("manager-lock", 0).getBoolean("enabled", false); locked = true }
    /**
     * Saving the choice also unlocks, so the current session continues.
     */
    fun choose(c: Context, value: Boolean) { c.getSharedPreferences("manager-lock", 0).edit().putBoolean("enabled", value).apply(); enabled = value; locked = false }
    // API 30+ lets the prompt accept the device credential directly; older versions
    // offer the phone lock through the prompt's negative button instead.
    fun authenticate(activity: ManagerActivity, done: (Boolean, String?) -> Unit) {
        val credential = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val authenticators = if (credential) BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL else 15
        // When no allowed authenticator is usable, this goes straight to the phone credential and
        // skips the in-progress guard.
        if (BiometricManager.from(activity).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) { activity.confirmPhoneCredential(done); return }
        // This guard stops a second prompt from stacking while one is showing.
        if (authenticating) return
        authenticating = true
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { authenticating = false; locked = false; done(true, null) }
            override fun onAuthenticationError(code: Int, message: CharSequence) {
                // The flag is cleared on every error so a later call can prompt again.
                authenticating = false
                // The "Use phone lock" button falls back to the phone credential.
                if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) activity.confirmPhoneCredential(done) else done(false, message.toString())
            }
        })
        // The negative button is set only without DEVICE_CREDENTIAL, because the builder rejects
        // having both.
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Unlock Replica Manager").setSubtitle("Confirm access on this phone").setAllowedAuthenticators(authenticators).apply { if (!credential) setNegativeButtonText("Use phone lock") }.build())
    }
}
