package tz.co.julio.replica.manager

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import tz.co.julio.replica.stub.ManagerStubServer

/** The session jobs through ManagerActivity, against the server replacement. */
@RunWith(ManagerTestRunner::class)
class ManagerSessionTest {
    private val server = ManagerStubServer.shared().apply { reset() }

    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<ManagerApp>()

    /** The app's start: ManagerActivity launched as the launcher would (never closed: the sandbox ends with the test). */
    private lateinit var scenario: ActivityScenario<ManagerActivity>

    private fun start(intent: Intent = Intent(app, ManagerActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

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
        start()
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
        start()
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
    fun aCallbackWithoutAPendingConnectionIsRefused() {
        val link = Uri.parse("${BuildConfig.BASE_URL}manager/callback?code=${"a".repeat(64)}&state=s")
        start(Intent(Intent.ACTION_VIEW, link, app, ManagerActivity::class.java))
        waitFor("Start a new connection in Manager.")
    }

    @Test
    fun logsOutOnTheServerAndHere() {
        start()
        signIn("amina", "amina-pass-1")
        waitFor("Amina Crafts")
        compose.onNodeWithText("Log out").performClick()
        waitFor("Your business.\nYour Replica account.")
        assertNull(runBlocking { app.repository.connection() })
        assertEquals(0, server.revokeSessions(1))
    }

    @Test
    fun offlineShowsTheCachedAccountWithinTheLease() {
        start()
        signIn("amina", "amina-pass-1")
        waitFor("Server confirmed")
        server.offline = true
        scenario.recreate()
        waitFor("Saved on this phone", substring = true)
        compose.onNodeWithText("Amina Crafts").assertExists()
    }

    @Test
    fun appearanceAndFontChoicesStayAfterRestart() {
        start()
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
