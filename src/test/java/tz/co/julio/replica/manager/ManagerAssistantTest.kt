/*
 * Drives the assistant end to end on screen against the stub server. It then checks
 * ManagerAssistantEngine directly: the summary lines for a message list, and how a text becomes a
 * LocalWorkflowDraft.
 */
package tz.co.julio.replica.manager

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The local assistant from the home's button: a conversation's brief, a reply draft, dictation, a workflow inquiry and a saved suggestion. */
@RunWith(ManagerTestRunner::class)
class ManagerAssistantTest : ManagerScreenTest() {
    /**
     * An empty rule, since start launches ManagerActivity through ActivityScenario itself.
     */
    @get:Rule override val compose = createEmptyComposeRule()

    @Test
    fun briefReplyDraftAndWorkflowInquiry() {
        server.customerMessage(crafts, "t1", "Do you have two beaded necklaces?")
        // On-device recognition is reported available and RECORD_AUDIO is granted before the
        // screen opens, so dictation can start under Robolectric.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // start(null) signs no one in, so the session comes from here.
        runBlocking { app.repository.signIn("amina", "amina-pass-1") }
        start(null)
        see("1 orders to handle")
        // The home may still refresh under the tap: tap again until the assistant shows.
        repeat(3) { if (!has("Conversation: Choose conversation")) runCatching { tap("Open on-device assistant") }; compose.waitForIdle() }
        tap("Conversation: Choose conversation")
        tap("Neema Mushi")
        see("1 loaded messages reviewed on this phone.")
        see("Latest customer message: “Do you have two beaded necklaces?”")
        tap("Save reply draft")
        see("Draft saved for review. It will not contact a customer automatically.")
        // Dictation on this phone (Robolectric's speech recognizer stands in for the device's).
        tap("Dictate on-device")
        see("Stop listening")
        // Delivers a result to the recognizer the screen created, as if the phrase had been
        // spoken; the phrase then shows as the request text.
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Quote two Beaded necklace for Neema")) })
        see("Quote two Beaded necklace for Neema")
        tap("Preview structured workflow")
        // The preview is expected to match the listing by name and to read the quantity 2 from the
        // word "two".
        see("Listing: Beaded necklace")
        see("Quantity: 2")
        tap("Submit inquiry")
        see("Inquiry accepted for owner review and to-do tracking.")
        // A quotation suggestion saved on this phone opens a new quotation that reads it.
        tap("Preview structured workflow")
        tap("Save suggestion on this phone")
        see("New quotation")
        see("Quote two Beaded necklace for Neema")
    }

    @Test
    fun engineBriefAndWorkflowRules() {
        // The blank third message is neither counted nor quoted. The summary reports 2 messages
        // and gives the earlier buyer line as the latest customer message.
        val messages = listOf(LocalBusinessMessage("buyer", "Two necklaces please"), LocalBusinessMessage("staff", "We have them"), LocalBusinessMessage("buyer", " "))
        assertEquals(
            listOf("2 loaded messages reviewed on this phone.", "Latest customer message: “Two necklaces please”", "Latest team message: “We have them”", "Review the conversation before replying. Payment, stock and promises are not inferred."),
            ManagerAssistantEngine.summary(messages),
        )
        assertEquals(listOf("No readable messages in the loaded conversation."), ManagerAssistantEngine.summary(emptyList()))
        val products = listOf("p1" to "tea", "p2" to "green tea")
        // A text led by 0 is expected to stay a plain note with no quantity or product, even
        // though it names green tea.
        assertEquals(LocalWorkflowDraft("note", null, null, null), ManagerAssistantEngine.workflow("0 two green tea", products))
        // "tea" is expected to match p1 exactly rather than p2, whose name only contains it. The
        // other words are expected to give a quotation of 3.
        assertEquals(LocalWorkflowDraft("quotation", 3, "p1", "tea"), ManagerAssistantEngine.workflow("Nukuu tatu tea", products))
    }
}
