/*
 * Runs the order jobs from a signed-in launch of ManagerActivity and checks what the stub server
 * stored through repository calls. The UI tests cover packing and handover, quotations, payment
 * instructions, calendar slots and closures, receipt review and approvals. These include the
 * password confirmation the server asks for with status 428. The rule tests at the end call
 * saveQuoteSheet, withdrawQuote, managerHandoverCode and decideManagerApproval directly, reading
 * their results from Compose states or return values. Orders o4, o5 and o6 and approval a1 are
 * seeded records that these tests change.
 */
package tz.co.julio.replica.manager

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The orders jobs (orders, quotations, payment instructions, receipts, approvals, calendar) from the app's start, and the order rules underneath. */
@RunWith(ManagerTestRunner::class)
class ManagerOrdersTest : ManagerScreenTest() {
    /**
     * Kotlin runs initializers in the order written, so sign-in happens before the activity rule
     * below is built, and the activity starts on a signed-in app.
     */
    init { runBlocking { app.repository.signIn("amina", "amina-pass-1") } }
    @get:Rule override val compose = createAndroidComposeRule<ManagerActivity>()
    override val topmost = true

    @Test
    fun packHandOverWithTypedCodeAndSaveDocument() {
        tap("Orders")
        tap("1004")
        see("Packing checklist")
        see("0 / 2 checked")
        compose.onAllNodes(isToggleable()).onLast().performClick()
        // One click on the last toggle takes the count from 0 to 2, so that toggle checks every
        // item at once.
        see("2 / 2 checked")
        tap("Mark ready")
        see("Save")
        tap("Create secure handover code")
        see("Private expiring handover QR code")
        compose.onAllNodes(hasText("Scan handover code")).onLast().performClick()
        see("Or enter handover code")
        // The code for order o4 is taken from the stub and typed in, instead of being scanned with
        // the camera.
        compose.onNode(hasSetTextAction()).performTextInput(server.handoverCode(crafts, "o4")!!)
        tap("Verify code")
        see("I checked the recipient and handed over the items.")
        // The last toggle is now the recipient confirmation shown just above.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        tap("Confirm handover")
        see("Completed")
        assertEquals("completed", runBlocking { app.repository.call("businesses/$crafts/orders/o4") }.getJSONObject("order").getString("state"))
    }

    @Test
    fun quotationIsSentAndAnotherWithdrawn() {
        tap("Quotations")
        see("Q-1000")
        tap("New")
        tap("Conversation: Choose")
        tap("Neema Mushi")
        tap("Listing: Choose")
        tap("Kitenge tote bag")
        type("Quantity", "2")
        tap("Add line")
        see("2 × Kitenge tote bag · TZS 35,000")
        tap("Send quotation")
        // The new quotation takes the next number after the seeded Q-1000.
        see("Q-1001")
        tap("Q-1000")
        tap("Withdraw quotation")
        see("Withdrawn")
        val quotes = runBlocking { app.repository.call("businesses/$crafts/quotations") }.objects("quotations")
        // Two at TZS 35,000 each make TZS 70,000, stored as 7,000,000 minor units.
        assertEquals(7_000_000L, quotes.first { it.getString("number") == "Q-1001" }.getLong("total_minor"))
    }

    @Test
    fun paymentInstructionIsAdded() {
        tap("Payment instructions")
        see("M-Pesa")
        tap("New")
        type("Name customers see", "Tigo Pesa")
        type("Number or account", "0655000001")
        tap("Save changes")
        see("Tigo Pesa")
        val methods = runBlocking { app.repository.call("businesses/$crafts/payment-methods") }.objects("methods")
        // The account number is stored under account_number exactly as typed, with its leading
        // zero kept.
        assertEquals("0655000001", methods.first { it.getString("label") == "Tigo Pesa" }.getString("account_number"))
    }

    @Test
    fun calendarDaySavesBuffersAndRemovesAClosure() {
        val zone = ZoneId.of("Africa/Dar_es_Salaam")
        // Today's noon in the business time zone anchors both the slot and the closure.
        val noon = LocalDate.now(zone).atTime(12, 0).atZone(zone).toInstant()
        runBlocking {
            // The slot runs from 12:00 to 13:00 (3600 s) with capacity 2, for listing p3.
            app.repository.call("businesses/$crafts/slots", "POST", JSONObject().put("product_id", "p3").put("starts_at", "$noon").put("ends_at", "${noon.plusSeconds(3600)}").put("capacity", 2).put("active", true))
            // The closure runs from 14:00 to 14:30, 7200 to 9000 seconds after noon, so it does
            // not overlap the slot.
            app.repository.call("businesses/$crafts/calendar/closures", "POST", JSONObject().put("starts_at", "${noon.plusSeconds(7200)}").put("ends_at", "${noon.plusSeconds(9000)}").put("reason", "Staff training"))
        }
        tap("Availability")
        see("0 reserved / 2 capacity")
        tap("Buffers")
        type("Preparation buffer", "15")
        tap("Save changes")
        tap("Remove closure")
        // Remove closure asks for confirmation, and this second Remove gives it.
        tap("Remove")
        compose.waitUntil(15_000) { !has("Staff training") }
        val day = runBlocking { app.repository.call("businesses/$crafts/calendar?from=$noon") }
        // The calendar fetched from noon returns the policy holding the 15 minutes saved through
        // Buffers.
        assertEquals(15, day.getJSONObject("policy").getInt("buffer_minutes"))
        // Book opens the slot's own form, not a blank one.
        tap("Book")
        // The form counts as opened when a text field whose label contains Capacity holds 2, the
        // slot's own capacity.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("Capacity", substring = true) and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun quotationSendAndWithdrawRules() = runBlocking {
        val model = model()
        val b = JSONObject().put("id", crafts)
        val wire = mutableStateOf<JSONObject?>(null); val error = mutableStateOf<String?>(null); val submitted = mutableStateOf(false)
        // One line for product p2 at 1,200,000 minor units, which is TZS 12,000.
        val line = JSONObject().put("product_id", "p2").put("quantity", 1).put("unit_price_minor", 1_200_000)
        // Only the validity days and the conversation thread vary; the shared wire, submitted and
        // error states carry the outcome out.
        suspend fun send(days: String, thread: String) = saveQuoteSheet(model, "quote:rules", b, {}, mutableStateOf(false), mutableStateOf(days), mutableStateOf(thread), mutableStateOf(listOf(line)),
            mutableStateOf(""), wire, mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf("1"), mutableStateOf(""), submitted, error)
        // Validity outside 1..90 days is refused before sending; a refused send keeps the draft with its request.
        send("91", "t1")
        assertFalse(submitted.value)
        // Seven days passes the range check, so this refusal comes from thread t9 not being a
        // customer conversation.
        send("7", "t9")
        assertEquals("Choose the customer conversation.", error.value)
        assertTrue(app.repository.draft("quote:rules")!!.getString("request").isNotBlank())
        send("7", "t1")
        assertTrue(submitted.value)
        // A withdrawn quotation cannot be withdrawn again.
        withdrawQuote(model, b, JSONObject().put("id", "qt1"), {}, error)
        // The first call withdraws qt1; the second finds it no longer open.
        withdrawQuote(model, b, JSONObject().put("id", "qt1"), {}, error)
        assertEquals("Only an open quotation can be withdrawn.", error.value)
    }

    /**
     * Reads payment_state from the order as the server stores it.
     */
    private fun paymentOf(order: String) = runBlocking { app.repository.call("businesses/$crafts/orders/$order") }.getJSONObject("order").getString("payment_state")

    @Test
    fun receiptDeskOpensTheOrderToAcceptTheReceipt() {
        tap("Payment review")
        see("Order 1005")
        tap("Review receipt")
        tap("Accept receipt")
        see("Paid")
        assertEquals("paid", paymentOf("o5"))
    }

    @Test
    fun approvalIsDecided() {
        tap("Payment review")
        // The approval text shows the amount in whole shillings, without grouping.
        see("Accept the receipt for order #1006 (TZS 150000).")
        tap("Review")
        tap("Confirm")
        // The decision needs a recent sign-in check (428): a wrong password is refused, the right one sends it again.
        type("Password", "not-the-password")
        tap("Confirm")
        see("The password is incorrect.")
        type("Password", "amina-pass-1")
        tap("Confirm")
        see("No pending approvals.")
        assertEquals("paid", paymentOf("o6"))
    }

    @Test
    fun aRefusedDecisionStaysShownAfterTheListReloads() {
        tap("Payment review")
        tap("Review")
        // Another phone decides it first, so this decision is refused while the reload succeeds.
        runBlocking {
            // Confirms the password first, so this direct decision is not answered with 428.
            app.repository.call("auth/confirm", "POST", JSONObject().put("password", "amina-pass-1"))
            // A different request_id makes this a separate decision from the one the sheet is
            // about to send.
            app.repository.call("businesses/$crafts/approvals/a1", "POST", JSONObject().put("request_id", "other-phone").put("decision", "reject"))
        }
        tap("Confirm")
        see("No pending approvals.")
        // Waits for the reload to settle before checking that the refusal message is still on
        // screen.
        compose.waitForIdle()
        assertTrue(has("This approval is no longer pending."))
    }

    @Test
    fun handoverCodesAndApprovalDecisions() = runBlocking {
        // A bare 48-character code, "ab" repeated 24 times.
        val code = "ab".repeat(24)
        assertEquals(code, managerHandoverCode(code, crafts))
        assertEquals(code, managerHandoverCode("replicamanager://handover/$crafts/$code", crafts))
        assertNull(managerHandoverCode("replicamanager://handover/other/$code", crafts))
        assertNull(managerHandoverCode("https://handover/$crafts/$code", crafts))
        // An approval decision first asks for a recent sign-in check (428), then goes through.
        val model = model()
        // The first call returns true because of the 428 request for a sign-in check. After
        // auth/confirm the same call returns false and the reject takes effect.
        assertTrue(model.decideManagerApproval(crafts, "a1", "reject"))
        app.repository.call("auth/confirm", "POST", JSONObject().put("password", "amina-pass-1"))
        assertFalse(model.decideManagerApproval(crafts, "a1", "reject"))
        // Rejecting approval a1 leaves order o6 with a rejected receipt.
        assertEquals("receipt_rejected", paymentOf("o6"))
    }
}
