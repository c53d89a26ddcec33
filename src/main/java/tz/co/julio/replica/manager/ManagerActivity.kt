/*
 * Hosts the Manager screen and routes incoming intents and lifecycle events to the model and app
 * services. The model is built from the application's repository, and its state stream drives
 * three things: the Compose UI, which shows a lock screen while connected and locked; a collector,
 * active only while started, that updates diagnostics and foreground status and asks once for
 * notification permission; and the onResume, onPause and onStop hooks, which reload data, track
 * foreground and re-arm the lock. confirmPhoneCredential and the result handler share
 * ManagerLocalLock flags so a credential prompt does not relock the app.
 */
package tz.co.julio.replica.manager

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import tz.co.julio.replica.media.MediaReviewHost

class ManagerActivity : FragmentActivity() {
    /**
     * Holds the caller of the pending confirmPhoneCredential until the prompt returns, then is
     * cleared so a later result cannot reach a stale caller.
     */
    private var credentialCallback: ((Boolean, String?) -> Unit)? = null
    private lateinit var model: ManagerModel
    private var startupReported = false
    private val launchAt = SystemClock.elapsedRealtime()
    private val phoneCredential = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ManagerLocalLock.authenticating = false
        val ok = result.resultCode == Activity.RESULT_OK
        if (ok) ManagerLocalLock.locked = false
        credentialCallback?.invoke(ok, if (ok) null else "Phone unlock was cancelled.")
        credentialCallback = null
    }
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Registration follows whatever the user decided.
        ManagerNotifications.register(this)
    }

    /** Use the phone's own lock method as a second check over an unlocked Manager. */
    internal fun confirmPhoneCredential(done: (Boolean, String?) -> Unit) {
        val keyguard = getSystemService(KeyguardManager::class.java)!!
        val prompt = keyguard.createConfirmDeviceCredentialIntent(
            "Unlock Replica Manager",
            "Confirm access on this phone"
        )
        // With no secure lock or no prompt intent, the caller gets a failure right away and no
        // callback is stored.
        if (!keyguard.isDeviceSecure || prompt == null) {
            done(false, "Set up a secure screen lock in Android settings first.")
            return
        }
        credentialCallback = done
        // Set before launching because the prompt covers this activity and triggers onStop, which
        // would otherwise lock the Manager during the check.
        ManagerLocalLock.authenticating = true
        phoneCredential.launch(prompt)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keep the screen out of screenshots and the recents preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val repository = (application as ManagerApp).repository
        // A factory is needed because ManagerModel takes the repository. The provider keeps
        // returning the same model across configuration changes.
        model = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ManagerModel(repository) as T
        })[ManagerModel::class.java]
        setContent {
            val state by model.state.collectAsState()
            ManagerTheme {
                // The lock only applies while connected, so a disconnected session always sees the
                // normal screen.
                if (state.connected && ManagerLocalLock.enabled && ManagerLocalLock.locked) {
                    ManagerLockedScreen(this)
                } else {
                    ManagerScreen(model, this)
                    MediaReviewHost((application as ManagerApp).mediaReviews, state.connected)
                    ManagerUpdateDialog(application as ManagerApp, this)
                }
            }
        }
        // Handles the intent that started the activity; later ones arrive through onNewIntent.
        handleIntent(intent)
        lifecycleScope.launch {
            // Collect state only while the activity is started.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                try {
                    model.state.collect { current ->
                        (application as ManagerApp).diagnostics.business = current.selected.takeIf { current.connected }
                        // Reported once per activity instance. For example, if the first
                        // connected, loaded state with a selection arrives at 5200 ms and launchAt
                        // was 4000 ms, the startup time is 1200 ms.
                        if (!startupReported && current.connected && !current.loading && current.selected != null) {
                            startupReported = true
                            (application as ManagerApp).diagnostics.startup(SystemClock.elapsedRealtime() - launchAt)
                        }
                        model.foreground(current.connected)
                        if (current.connected && !current.loading && !current.connecting) {
                            val permissions = getSharedPreferences("manager-permissions", MODE_PRIVATE)
                            // The flag is saved before the request, so the prompt is shown at most
                            // once even if dismissed. Below API 33 no runtime request is made.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permissions.getBoolean("notifications-asked", false)) {
                                permissions.edit().putBoolean("notifications-asked", true).apply()
                                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        }
                    }
                } finally {
                    // Runs when leaving STARTED cancels the collection, so the model always hears
                    // that the screen left the foreground.
                    model.foreground(false)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("manager_update_open", false) == true) {
            // Removing the extra and the data stops a recreated activity from replaying the same
            // action.
            intent.removeExtra("manager_update_open")
            (application as ManagerApp).updates.open()
        }
        val uri = intent?.data ?: return
        intent.data = null
        when {
            uri.scheme == "https" && uri.path == "/manager/callback" -> lifecycleScope.launch {
                model.connect(uri.toString())
                ManagerNotifications.register(this@ManagerActivity)
            }
            // Notification links are handed to the model.
            uri.scheme == "replicamanager" -> lifecycleScope.launch { model.openNotification(uri.toString()) }
        }
    }

    override fun onResume() {
        super.onResume()
        (application as ManagerApp).isForeground = true
        (application as ManagerApp).updates.foreground(true)
        // Guards against a resume before onCreate has finished assigning the model.
        if (::model.isInitialized && model.state.value.connected) {
            model.reload()
            ManagerNotifications.register(this)
        }
    }

    override fun onPause() {
        (application as ManagerApp).isForeground = false
        (application as ManagerApp).updates.foreground(false)
        super.onPause()
    }

    override fun onStop() {
        // Leaving the app re-arms the lock unless Android is handing off a credential prompt.
        if (ManagerLocalLock.enabled && !ManagerLocalLock.authenticating) ManagerLocalLock.locked = true
        // The outbox is scheduled only while connected, as the activity leaves view.
        if (::model.isInitialized && model.state.value.connected) ManagerOutbox.schedule(this)
        super.onStop()
    }
}
