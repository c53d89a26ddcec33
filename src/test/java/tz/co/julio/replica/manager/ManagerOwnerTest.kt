/*
 * Runs the owner screens from a launch of ManagerActivity signed in as the owner, asserting on
 * visible text rather than reading the server back. Each test opens one area from the start screen
 * and checks the text that a saved change or a chosen period produces. Two private helpers prepare
 * what the screens need. One sends a ready brand image through the upload pipeline for the logo
 * test. The other performs the two-step remove used by the team test.
 */
package tz.co.julio.replica.manager

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The owner jobs (insights, automations, owner center, team, verification, settings) from the app's start, signed in as the owner. */
@RunWith(ManagerTestRunner::class)
class ManagerOwnerTest : ManagerScreenTest() {
    /**
     * Kotlin runs initializers in the order written, so sign-in happens before the activity rule
     * below is created.
     */
    init { runBlocking { app.repository.signIn("amina", "amina-pass-1") } }
    @get:Rule override val compose = createAndroidComposeRule<ManagerActivity>()

    @Test
    fun insightsPeriodsAndMetrics() {
        tap("Insights")
        see("Orders in 30 days")
        see("Completed sales")
        // Switching to 7 days relabels the order count for the shorter period.
        tap("7 days")
        see("Orders in 7 days")
        see("Sales are recorded by your business. Costs are not tracked, so this is not profit.")
    }

    @Test
    fun ownerCenterThresholdLogAndSessions() {
        tap("Owner controls")
        see("Not enabled")
        tap("Edit threshold")
        // A blank threshold disables owner review; 50000 appears as TZS 50,000 once saved.
        type("Threshold · TZS · blank disables", "50000")
        tap("Save changes")
        see("Owner review from TZS 50,000")
        // Saving the threshold also adds an entry to the security log.
        see("security policy_updated")
        tap("Connected devices")
        see("This device")
    }

    @Test
    fun teamRemoveAndInviteAfterConfirming() {
        tap("Owner controls")
        tap("Team")
        see("Chausiku Staff")
        // Team changes need a recent sign-in check (428): confirmed in Confirm changes, then retried.
        confirmRemove()
        see("Confirm changes")
        type("Password", "amina-pass-1")
        tap("Confirm")
        // Waits for the confirmation sheet to close, then repeats the remove that had waited on
        // the check.
        compose.waitUntil(10_000) { !has("Confirm changes") }
        confirmRemove()
        compose.waitUntil(10_000) { !has("Chausiku Staff") }
        // An invitation is sent by Replica ID; the test waits for the busy text to clear and the
        // form to return.
        type("Replica ID", "chausiku")
        tap("Send invitation")
        compose.waitUntil(10_000) { !has("Applying team change…") }
        see("Send invitation")
    }

    @Test
    fun verificationRequestBecomesPending() {
        tap("Business verification")
        see("Request a free business review.")
        tap("Request free review")
        type("Business identity and ownership", "Amina Crafts is a registered handmade goods shop in Dar es Salaam.")
        tap("Save changes")
        see("Your verification review is pending.")
    }

    @Test
    fun settingsSavedAndLibraryImageUsedAsLogo() {
        brandImage()
        tap("Publishing & branding")
        see("Public showcase")
        tap("Edit")
        // Replaces the text rather than typing, because the fee field already holds a value; 5000
        // then shows as TZS 5,000.
        compose.onNode(hasSetTextAction() and hasText("Flat delivery fee · TZS", substring = true)).performTextReplacement("5000")
        type("Returns, support & service policy", "Returns within 7 days.")
        tap("Save changes")
        see("Delivery fee · TZS 5,000")
        // Use as logo relies on the library image that brandImage sent; once it is applied, a
        // Remove action appears.
        tap("Use as logo")
        see("Remove")
    }

    @Test
    fun automationRuleCreatedThroughTheFormShows() {
        tap("Automations")
        tap("New rule")
        type("Rule name", "Ready order follow-up")
        type("Task notes or message draft", "Call the customer")
        tap("Save changes")
        see("Ready order follow-up")
        see("Order becomes ready creates a follow-up task.")
    }

    /** A ready image in Amina Crafts' brand library, sent through the app's upload pipeline. */
    private fun brandImage() = runBlocking {
        val repository = app.repository
        // Flag 0 is Base64.DEFAULT.
        val bytes = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)
        // Keyed by the lowercase hex SHA-256 of the bytes, as staged uploads are elsewhere.
        val key = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        repository.stageUpload(org.json.JSONObject().put("key", key).put("business", "f2c18f5b-e13a-4ca6-85b6-0cb8b0c41ae1").put("session", repository.draftSession())
            .put("purpose", "branding").put("mime", "image/png").put("file_name", "logo.png"), bytes)
        // Sent before the settings screen is opened, so the image is already in the library.
        repository.sendStagedUpload(key, {})
    }

    /** Chausiku's Remove (the last row), then the dialog's Remove, shown after the rows' buttons. */
    private fun confirmRemove() {
        see("Remove")
        // Several Remove buttons are on screen; the last one belongs to the final row.
        compose.onAllNodes(hasText("Remove")).onLast().performClick()
        see("Remove Chausiku Staff?")
        compose.onAllNodes(hasText("Remove")).onLast().performClick()
    }
}
