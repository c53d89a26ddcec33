package tz.co.julio.replica.manager

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import tz.co.julio.replica.stub.ManagerStubServer

/** The session jobs through ManagerActivity, against the server replacement. */
@RunWith(ManagerTestRunner::class)
class ManagerSessionTest {
    private val server = ManagerStubServer.shared().apply { reset() }

    @get:Rule val compose = createAndroidComposeRule<ManagerActivity>()

    private fun waitFor(text: String) = try {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("Screen:\n" + screenText(compose))
        throw e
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
}
