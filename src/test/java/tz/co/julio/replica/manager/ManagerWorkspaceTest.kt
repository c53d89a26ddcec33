/*
 * Drives the workspace jobs from the app's start and checks the form sheet's save rules directly.
 * The screen tests sign in a seeded user, then move through businesses, the dashboard, home
 * shortcuts and search, and module lists, checking the text the server replacement seeds.
 * formRules skips the screen: it builds ManagerFormSave on a model owned by the test and walks
 * through local validation, server field errors, a saved draft meeting a conflict, and a password
 * confirmation. Each step relies on the server state the one before it left.
 */
package tz.co.julio.replica.manager

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The workspace jobs (businesses, dashboard, home, module lists) from the app's start, and the form sheet's rules. */
@RunWith(ManagerTestRunner::class)
class ManagerWorkspaceTest : ManagerScreenTest() {
    @get:Rule override val compose = createEmptyComposeRule()

    @Test
    fun acceptChooseAndCreateBusinesses() {
        // This user has an invitation to a business, which is accepted, then chosen, before a new
        // business is created.
        start("chausiku", "chausiku-pass-3")
        tap("Businesses")
        see("Pwani Fresh Market")
        tap("Accept")
        see("Inventory")
        tap("Pwani Fresh Market")
        // After the tap, the chosen business's entry is marked current.
        see("Inventory · current")
        tap("Create a business")
        type("Business name", "Kariakoo Tailors")
        type("Category", "Tailoring")
        tap("Create business")
        // The sheet's button disappearing marks the end of creation; the new business then lists
        // its creator as Owner.
        compose.waitUntil(15_000) { !has("Create business") }
        see("Kariakoo Tailors")
        see("Owner")
    }

    @Test
    fun dashboardShowsCoverMetricsActionsSalesAndActivity() {
        val scenario = start("amina", "amina-pass-1")
        tap("Dashboard")
        see("Showcase is live")
        see("Orders to handle")
        see("Logo & banner")
        see("TZS 25,000")
        see("View your public Showcase")
        see("Order #1001 from Neema was placed.")
        // A new event reaches the feed through activity?after= when the app comes back.
        server.addActivity(crafts, "order_created", "Order #1004 from Asha was placed.")
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The older entry still shows, so the new event is added to the feed rather than replacing
        // it.
        see("Order #1004 from Asha was placed.")
        see("Order #1001 from Neema was placed.")
    }

    @Test
    fun homeModuleShortcutsAndSearch() {
        start("amina", "amina-pass-1")
        see("1 orders to handle")
        tap("Personalize shortcuts")
        // Matching on the Selected key picks the selectable shortcut chip, not other nodes with
        // the same text.
        compose.onNode(hasText("Stock history") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performScrollTo().performClick()
        tap("Save shortcuts")
        see("Stock history")
        // Shortcuts are stored as a draft keyed by business id; polling it confirms the choice was
        // saved under the module's path key.
        compose.waitUntil(5_000) { runBlocking { app.repository.draft("shortcuts:$crafts") }?.toString()?.contains("stock-movements") == true }
        see("Your work")
        tap("Customers")
        see("Faraji Mbwana")
        tap("Back to workspace")
        tap("Search")
        see("Everything within reach")
        // A query matching nothing shows the empty state; replacing it with a name finds that
        // record, and tapping the result opens its form.
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        see("No matching records")
        compose.onNode(hasSetTextAction()).performTextReplacement("Neema")
        tap("Send Neema the delivery date")
        see("Save changes")
    }

    @Test
    fun genericListLoadMoreFormAndOfflineReadOnly() {
        start("amina", "amina-pass-1")
        tap("Customers")
        see("Faraji Mbwana")
        // The first page ends before this customer, so it shows only after Load more.
        assertFalse(has("Neema Mushi"))
        tap("Load more")
        see("Neema Mushi")
        tap("Back to workspace")
        tap("Quick replies")
        tap("New")
        type("Quick reply title *", "Opening hours")
        type("Reply text *", "We are open from 9 to 6, Monday to Saturday.")
        tap("Save changes")
        // The sheet closes once the server took the record, and the list reloads with it.
        compose.waitUntil(15_000) { !has("Save changes") }
        see("We are open from 9 to 6, Monday to Saturday.")
        server.offline = true
        // Offline, a refresh falls back to saved records and disables New, and an opened record
        // shows its form without Save changes.
        tap("Refresh")
        see("Saved records · reconnect to make changes")
        // Matching on the Role key selects the button rather than other text reading New.
        compose.onNode(hasText("New") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Role)).assertIsNotEnabled()
        tap("Opening hours")
        see("Quick reply title")
        assertFalse(has("Save changes"))
    }

    @Test
    fun formRules() = runBlocking {
        app.repository.signIn("amina", "amina-pass-1")
        val model = model()
        val base = "businesses/$crafts"
        // Required fields, whole numbers and money.
        val name = ManagerField("name", "Collection name"); val position = ManagerField("position", "Display order", "integer")
        val fee = ManagerField("fee", "Fee", "money", optional = true)
        val collection = ManagerFormSave(model, listOf(name, position, fee), JSONObject(), "$base/collections")
        // body throws while any field breaks its rule and records the message under the field's
        // name.
        assertThrows(IllegalArgumentException::class.java) { collection.body() }
        assertEquals("This field is required.", collection.fieldErrors["name"])
        collection.change(name, "Gifts"); collection.change(position, "1.5")
        assertThrows(IllegalArgumentException::class.java) { collection.body() }
        assertEquals("Enter a whole number, for example 1,000.", collection.fieldErrors["position"])
        // Grouped input is accepted: 20,000 becomes 20000, and the fee becomes 1,000,050 minor
        // units.
        collection.change(position, "20,000"); collection.change(fee, "TZS 10,000.50")
        collection.body().let { assertEquals(20_000L, it.getLong("position")); assertEquals(1_000_050L, it.getLong("fee")) }
        // The server's field errors (422) land on their fields; nothing waits in the outbox.
        collection.save {}
        // The local rules allowed 20000; only the server's range refuses it.
        assertEquals("Enter a whole number from 0 to 10000.", collection.fieldErrors["position"])
        assertTrue(app.repository.pending().isEmpty())
        collection.change(position, "3")
        var saved = false
        // The callback runs once a save is accepted.
        collection.save { saved = true }
        assertTrue(saved)

        // A draft saved while editing is restored with the conflict notice once the record moved on (409 before).
        val replies = "$base/quick-replies"
        val title = ManagerField("title", "Quick reply title"); val body = ManagerField("body", "Reply text", "longtext")
        val loaded = app.repository.call(replies).objects("replies").first { it.getString("id") == "r1" }
        val editing = ManagerFormSave(model, listOf(title, body), loaded, replies)
        editing.change(title, "Delivery days")
        // The draft is stored under the form's draft key, the way the editor keeps one while
        // typing.
        app.repository.draft(editing.draftKey, editing.snapshot())
        // A save by another editor, under its own request id, moves the record on, so this form's
        // save meets a 409.
        app.repository.call(replies, "POST", JSONObject(loaded.toString()).put("title", "Delivery times and fees").put("request_id", "other-editor"))
        editing.save {}
        // The 409 sets refresh.
        assertTrue(editing.refresh.value)
        val latest = app.repository.call(replies).objects("replies").first { it.getString("id") == "r1" }
        val reopened = ManagerFormSave(model, listOf(title, body), latest, replies)
        // restore brings back the typed title on the newer record and flags the conflict.
        reopened.restore()
        assertEquals("Delivery days", reopened.values["title"])
        assertTrue(reopened.conflict.value)
        reopened.save { saved = true }
        // After a successful save, the draft no longer holds field values.
        assertFalse(app.repository.draft(reopened.draftKey)!!.has("values"))

        // Accepting a return asks for the password again (428), then goes through.
        val support = app.repository.call("$base/support").objects("requests").first()
        // A single choice field saved to the support request's own path.
        val decision = ManagerFormSave(model, listOf(ManagerField("state", "Decision", "choice")), support, "$base/support/${support.getString("id")}")
        decision.change(decision.fields[0], "accepted")
        decision.save {}
        // The first save is answered with a 428 and sets confirm; once the password is posted to
        // auth/confirm, the same save goes through.
        assertTrue(decision.confirm.value)
        app.repository.call("auth/confirm", "POST", JSONObject().put("password", "amina-pass-1"))
        decision.save {}
        assertTrue(decision.submitted.value)
    }
}
