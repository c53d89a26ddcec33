/*
 * Drives sign-in, second-factor, logout, token refresh, offline lease, phone lock, realtime and
 * appearance jobs through ManagerActivity against the server replacement, which the base class
 * resets for each test. Each test changes the server if it needs to (offline, token lifetime,
 * revoked sessions, new activity), starts the activity signed in or not, then acts as a person
 * would and checks the screen text. Some then check the repository, the server, the cached
 * database or stored settings directly. Robolectric shadows stand in for the keyguard and the
 * biometric prompt.
 */
package tz.co.julio.replica.manager

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.lifecycle.Lifecycle
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The session jobs through ManagerActivity, against the server replacement. */
@RunWith(ManagerTestRunner::class)
class ManagerSessionTest : ManagerScreenTest() {
    /**
     * Empty rule: start launches the activity, so a test can sign in, change the server or choose
     * the intent first.
     */
    @get:Rule override val compose = createEmptyComposeRule()

    private fun signIn(user: String, password: String) {
        // Ticks the consent switch only when it is not already on, so a repeated call after
        // returning to the sign-in page never unticks it.
        if (!compose.onNode(isToggleable()).fetchSemanticsNode().config[SemanticsProperties.ToggleableState].equals(ToggleableState.On)) compose.onNode(isToggleable()).performClick()
        type("Email, username or phone number", user)
        type("Password", password)
        tap("Sign in")
    }

    @Test
    fun opensOnSignInAndSignsInWithAPassword() {
        start(null)
        see("Your business.\nYour Replica account.")
        // Empty fields keep the button disabled; filled fields alone do not enable it either.
        compose.onNode(hasText("Sign in") and hasClickAction()).assertIsNotEnabled()
        type("Email, username or phone number", "amina@example.com")
        type("Password", "wrong")
        // Consent still unchecked.
        compose.onNode(hasText("Sign in") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        compose.onNode(hasText("Sign in") and hasClickAction()).assertIsEnabled().performClick()
        see("The Replica ID, email, phone or password is incorrect.")
        // Consent is already on here, so signIn leaves it and only retypes the credentials.
        signIn("amina@example.com", "amina-pass-1")
        see("Amina Crafts")
    }

    @Test
    fun mfaTakesAnAuthenticatorOrRecoveryCodeOrAnotherAccount() {
        start(null)
        signIn("baraka", "baraka-pass-2")
        see("Verify it’s you")
        tap("Use another Replica account")
        see("Your business.\nYour Replica account.")
        signIn("baraka", "baraka-pass-2")
        // The code comes from the server replacement, so it is one the server will accept at this
        // moment.
        type("Authentication code", server.authenticatorCode(2))
        tap("Verify")
        see("Log out")
        tap("Log out")
        see("Your business.\nYour Replica account.")
        signIn("baraka", "baraka-pass-2")
        tap("Use a recovery code")
        type("Recovery code", "K7PX-93QD")
        tap("Verify")
        see("Amina Crafts")
    }

    @Test
    fun continuesWithGoogle() {
        start(null)
        compose.onNode(isToggleable()).performClick()
        tap("Continue with Google")
        see("Amina Crafts")
        see("Amina Owner")
    }

    @Test
    fun callbackWithoutAPendingAuthorizationAsksForANewConnection() {
        // A callback reaching a fresh app with no sign-in begun has nothing to check its state
        // against, so the screen asks for a new connection.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${server.baseUrl}manager/callback?code=abc&state=xyz"))
            .setClass(app, ManagerActivity::class.java)
        start(null, intent = link)
        see("Start a new connection in Manager.")
    }

    @Test
    fun logOutEndsTheServerSessionAndWipesLocalData() {
        start()
        // A draft is stored first so the test can show that logout removes local drafts as well as
        // the connection.
        runBlocking { app.repository.draft("notes", org.json.JSONObject().put("text", "kept")) }
        tap("Log out")
        see("Your business.\nYour Replica account.")
        runBlocking {
            assertNull(app.repository.connection())
            assertNull(app.repository.draft("notes"))
        }
        // revokeSessions finds nothing left for user 1, so logout already ended the session on the
        // server.
        assertEquals(0, server.revokeSessions(1))
    }

    @Test
    fun refreshesAnExpiringTokenAndEndsARefusedSession() {
        // A one-second access token has expired by the time the activity resumes, so the resume
        // must refresh it; the revoked session makes that refresh fail and the app ends the
        // session.
        server.accessTtlSeconds = 1
        val scenario = start()
        see("Amina Crafts")
        server.revokeSessions(1)
        // Moving to CREATED and then back to RESUMED stops and resumes the activity, which runs
        // its resume-time checks.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        see("Your Manager session has ended. Connect again.")
        see("Your business.\nYour Replica account.")
    }

    @Test
    fun offlineShowsTheCachedAccountUntilTheLeaseEnds() {
        // Sign-in and bootstrap fill the local cache before the server goes offline, so the cold
        // start has a cached account to show.
        runBlocking { app.repository.signIn("amina", "amina-pass-1"); app.repository.bootstrap() }
        server.offline = true
        start(null)
        see("Amina Crafts")
        see("Saved on this phone · reconnect to confirm changes")
        // Sixteen minutes later the lease no longer vouches for the cached account; the screen checks it every 30 s.
        val db = Room.databaseBuilder(app, ManagerDatabase::class.java, "replica-manager.db").build()
        // Sets the verified time of every cached record to sixteen minutes ago, past the
        // fifteen-minute lease checked in the rules test.
        db.openHelper.writableDatabase.execSQL("UPDATE manager_records SET verified = ?", arrayOf(System.currentTimeMillis() - 16 * 60_000))
        // The wait is longer than the screen's check interval, so at least one check runs after
        // the rewrite.
        compose.waitUntil(40_000) { has("Connect to verify business access. Offline access has expired.") }
        // Back online, logging out ends the screen's lease check.
        server.offline = false
        tap("Log out")
        see("Your business.\nYour Replica account.")
    }

    @Test
    fun phoneLockSwitchRelockAndUnlock() {
        // The keyguard shadow reports the device as secured both globally and for user 0, so the
        // phone lock switch can be turned on.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).apply { setIsDeviceSecure(true); setIsDeviceSecure(0, true) }
        val scenario = start()
        // Waits for the biometric prompt, succeeds it, then runs the main looper for two seconds
        // so the result reaches the app.
        fun confirmOnPhone() {
            compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        }
        tap("Owner controls")
        see("Phone lock / biometrics")
        compose.onNode(isToggleable() and hasAnySibling(hasText("Phone lock / biometrics"))).performClick()
        confirmOnPhone()
        // The switch takes effect only after the prompt succeeds; the test waits on the shared
        // lock flag rather than on the screen.
        compose.waitUntil(10_000) { ManagerLocalLock.enabled }
        // Leaving the app (the activity stops) locks it again.
        scenario.recreate()
        see("Your workspace is locked")
        tap("Unlock")
        confirmOnPhone()
        see("Phone lock / biometrics")
    }

    @Test
    fun realtimeChangeRefreshesTheOpenApp() {
        start()
        tap("Dashboard")
        see("Order #1001 from Neema was placed.")
        // The event is added on the server only; the open screen shows it with no user action.
        server.addActivity("f2c18f5b-e13a-4ca6-85b6-0cb8b0c41ae1", "order_created", "Order #1005 from Juma was placed.")
        see("Order #1005 from Juma was placed.")
    }

    @Test
    fun appearanceAndFontStylesAreKept() {
        val scenario = start()
        tap("Appearance")
        tap("Dark")
        tap("Done")
        tap("Font styles")
        tap("Outfit · Modern")
        tap("Large")
        // The switch is found through its sibling label, then scrolled into view before the tap.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Stronger text"))).performScrollTo().performClick()
        scenario.recreate()
        see("Font styles")
        // A restart reads the choices back.
        ManagerAppearance.load(app)
        ManagerFonts.load(app)
        assertEquals("dark", ManagerAppearance.current)
        // With "dark" and a false second argument, managerUsesDark is true, so the explicit choice
        // wins over that flag.
        assertTrue(managerUsesDark(ManagerAppearance.current, false))
        assertEquals(listOf("outfit", "large", "true"), listOf(ManagerFonts.current, ManagerFonts.size, ManagerFonts.strong.toString()))
    }
}
