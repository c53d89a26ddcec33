package tz.co.julio.replica.manager

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import tz.co.julio.replica.stub.ManagerStubServer

/** The session jobs through ManagerActivity, against the server replacement. */
@RunWith(ManagerTestRunner::class)
class ManagerSessionTest {
    private val server = ManagerStubServer.shared().apply { reset() }

    @get:Rule val compose = createAndroidComposeRule<ManagerActivity>()

    private val app get() = compose.activity.application as ManagerApp

    private fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("DEBUG " + screenText(compose))
        throw e
    }

    private fun signIn(identifier: String, password: String) {
        compose.onNodeWithText("Email, username or phone number").performTextInput(identifier)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun opensOnSignInAndSignsInWithAPassword() {
        waitFor("Your business.\nYour Replica account.")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Email, username or phone number").performTextInput("amina@example.com")
        compose.onNodeWithText("Password").performTextInput("wrong")
        // Consent still unchecked.
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Sign in").assertIsEnabled().performClick()
        waitFor("The Replica ID, email, phone or password is incorrect.")
        compose.onNodeWithText("Password").performTextInput("amina-pass-1")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Amina Crafts")
    }

    @Test
    fun mfaWithRecoveryOrAuthenticatorCodeAndAnotherAccount() {
        signIn("baraka", "baraka-pass-2")
        waitFor("Verify it’s you")
        compose.onNodeWithText("Use another Replica account").performClick()
        waitFor("Your business.\nYour Replica account.")
        compose.onNodeWithText("Password").performTextInput("baraka-pass-2")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Verify it’s you")
        compose.onNodeWithText("Use a recovery code").performClick()
        compose.onNodeWithText("Recovery code").performTextInput("K7PX-93QD")
        compose.onNodeWithText("Verify").performClick()
        waitFor("Amina Crafts")
        assertEquals("Baraka Admin", runBlocking { app.repository.connection() }?.getJSONObject("user")?.getString("name"))
    }

    @Test
    fun continuesWithGoogle() {
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Continue with Google").performClick()
        waitFor("Amina Crafts")
    }

    @Test
    fun aCallbackWithoutAPendingConnectionIsRefused() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${BuildConfig.BASE_URL}manager/callback?code=${"a".repeat(64)}&state=s"))
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link) }
        waitFor("Start a new connection in Manager.")
    }

    @Test
    fun logsOutOnTheServerAndHere() {
        signIn("amina", "amina-pass-1")
        waitFor("Amina Crafts")
        compose.onNodeWithText("Log out").performClick()
        waitFor("Your business.\nYour Replica account.")
        assertNull(runBlocking { app.repository.connection() })
        assertEquals(0, server.revokeSessions(1))
    }

    @Test
    fun refreshesAnExpiringTokenAndEndsARefusedSession() {
        server.accessTtlSeconds = 10
        signIn("amina", "amina-pass-1")
        waitFor("Amina Crafts")
        val first = runBlocking { app.repository.connection() }!!.getString("access_token")
        compose.activityRule.scenario.recreate()
        compose.waitUntil(10_000) { runBlocking { app.repository.connection() }?.getString("access_token") != first }
        server.revokeSessions(1)
        compose.activityRule.scenario.recreate()
        waitFor("Your Manager session has ended. Connect again.")
        waitFor("Your business.\nYour Replica account.")
    }

    @Test
    fun offlineShowsTheCachedAccountWithinTheLease() {
        signIn("amina", "amina-pass-1")
        waitFor("Server confirmed")
        server.offline = true
        compose.activityRule.scenario.recreate()
        waitFor("Saved on this phone", substring = true)
        compose.onNodeWithText("Amina Crafts").assertExists()
    }

    @Test
    fun phoneLockRelocksOnStopAndUnlocksWithThePhoneCredential() {
        signIn("amina", "amina-pass-1")
        waitFor("Amina Crafts")
        ManagerLocalLock.choose(app, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Your workspace is locked")
        compose.onNodeWithText("Unlock").performClick()
        val prompt = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        waitFor("Amina Crafts")
    }

    @Test
    fun appearanceAndFontChoicesStayAfterRestart() {
        signIn("amina", "amina-pass-1")
        waitFor("Amina Crafts")
        compose.onNodeWithText("Appearance").performClick()
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Font styles").performClick()
        compose.onNodeWithText("Outfit · Modern").performClick()
        compose.onNodeWithText("Large").performClick()
        compose.onNodeWithText("Done").performClick()
        // A restart reads the stored choices back.
        ManagerAppearance.load(app)
        ManagerFonts.load(app)
        assertEquals("dark", ManagerAppearance.current)
        assertEquals("outfit", ManagerFonts.current)
        assertEquals("large", ManagerFonts.size)
    }
}
