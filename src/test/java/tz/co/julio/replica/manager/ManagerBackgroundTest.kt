/*
 * Tests the outbox, push and health-report paths. It covers actions queued while the stub server
 * is offline, workers run directly through TestListenableWorkerBuilder, push payloads turned into
 * uniquely named WorkManager jobs and notifications, and health samples flushed in batches. Most
 * cases flip server.offline to force a queue, a retry or a refusal, then assert the Result the
 * worker returns.
 */
package tz.co.julio.replica.manager

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.UUID

/** The background jobs (push, outbox, health reports) and the rules under them. */
@RunWith(ManagerTestRunner::class)
class ManagerBackgroundTest : ManagerScreenTest() {
    @get:Rule override val compose = createEmptyComposeRule()
    private val replies = "businesses/$crafts/quick-replies"

    private fun signIn() = runBlocking { app.repository.signIn("amina", "amina-pass-1") }
    /**
     * A fresh client_id on each call keeps the queued actions distinct. The body passed in is
     * changed in place by put.
     */
    private fun queue(body: JSONObject) = runBlocking { app.repository.durable(crafts, replies, "POST", body.put("client_id", UUID.randomUUID().toString())) }
    /**
     * Builds worker W on the app context, with the optional hint as its "hint" input, and blocks
     * on startWork for its Result.
     */
    private inline fun <reified W : androidx.work.ListenableWorker> run(hint: String? = null) =
        TestListenableWorkerBuilder<W>(app).apply { hint?.let { setInputData(workDataOf("hint" to it)) } }.build().startWork().get()

    @Test
    fun queuedActionsResumeAndDiscard() {
        signIn()
        // While offline, both POSTs stay in the outbox instead of reaching the server.
        server.offline = true
        queue(JSONObject().put("title", "Opening hours").put("body", "We open at 8."))
        // This action has no body. It is the one expected to end as "needs attention" after
        // Resume, while the first is sent.
        queue(JSONObject().put("title", "No body"))
        server.offline = false
        start(null)
        tap("Review actions waiting to sync")
        see("quick-replies")
        tap("Resume")
        see("needs attention")
        // Discarding the refused action empties the outbox. The sent action is already on the
        // server, as the check below confirms.
        tap("Discard")
        see("Outbox is empty")
        assertTrue(runBlocking { app.repository.call(replies) }.toString().contains("Opening hours"))
    }

    @Test
    fun outboxWorkerFlushRules() {
        signIn()
        server.offline = true
        queue(JSONObject().put("title", "Later").put("body", "Sent when online."))
        assertEquals(Result.retry(), run<ManagerOutboxWorker>())
        server.offline = false
        server.offline = true; queue(JSONObject().put("title", "Refused too")); server.offline = false
        // One action sent and one refused still give success. Only the refused action stays, as
        // needs_attention.
        assertEquals(Result.success(), run<ManagerOutboxWorker>())
        val left = runBlocking { app.repository.pending() }
        assertEquals(listOf("needs_attention"), left.map { it.status })
        assertTrue(runBlocking { app.repository.call(replies) }.toString().contains("Sent when online."))
        server.offline = true; queue(JSONObject().put("title", "After logout").put("body", "x")); server.offline = false
        // With the session revoked after queuing, the run is still expected to end in success
        // rather than retry.
        server.revokeSessions(1)
        assertEquals(Result.success(), run<ManagerOutboxWorker>())
    }

    @Test
    fun pushToNotificationToThreadReply() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        val token = FirebaseMessaging.getInstance().token.result
        // The registration worker is expected to send this token to the stub server.
        assertEquals(Result.success(), run<ManagerPushRegistration>())
        assertEquals(true, server.pushRegistered(token))
        // Test WorkManager is set up before the push arrives, so the job the service enqueues can
        // be found and run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val event = server.customerMessage(crafts, "t1", "Is the tote still available?")
        val push = server.pushes(token).single()
        Robolectric.setupService(ManagerMessagingService::class.java).onMessageReceived(RemoteMessage(push))
        // The job's unique name joins the push's session_id and the event id.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("manager-hint-${push["session_id"]}-$event").get().single()
        // Marking the job's constraints met lets it run, and its run is expected to post the
        // notification waited for below.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.waitUntil(30_000) { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("manager-inbox", notification.channelId)
        // Opening the notification's content intent should land on the thread with the customer's
        // message and a Reply field.
        start(null, intent = shadowOf(notification.contentIntent).savedIntent)
        see("Is the tote still available?")
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction() and hasText("Reply")).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasSetTextAction() and hasText("Reply")).performTextInput("Yes, it is.")
        tap("Send")
        see("Yes, it is.")
    }

    @Test
    fun pushReceiveAndDeliveryRules() {
        signIn()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val session = runBlocking { app.repository.connection() }!!.getString("session_id")
        // A payload with every field these checks use; each receive below alters one of them.
        val full = mapOf("type" to "manager-event", "application_id" to ManagerPushRouting.APP, "recipient" to "1", "session_id" to session, "event_id" to "7", "business_id" to crafts)
        fun queued(event: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("manager-hint-$session-$event").get().size
        // Without recipient, or with a 101-character business_id, nothing is queued. An extra key
        // is ignored, so event 7 is queued, hence 0, 0, 1.
        ManagerNotifications.receive(app, full - "recipient" + ("event_id" to "8"))
        ManagerNotifications.receive(app, full + ("event_id" to "9") + ("business_id" to "x".repeat(101)))
        ManagerNotifications.receive(app, full + ("extra" to "dropped"))
        assertEquals(listOf(0, 0, 1), listOf(queued("8"), queued("9"), queued("7")))
        // Delivery: no hint fails; an unknown event ends quietly; an event of another business fails; offline retries.
        val event = server.addActivity(crafts, "order_confirmed", "Amina confirmed order #1001.")
        assertEquals(Result.failure(), run<ManagerPushDelivery>())
        assertEquals(Result.success(), run<ManagerPushDelivery>(JSONObject(full + ("event_id" to "999")).toString()))
        assertEquals(Result.failure(), run<ManagerPushDelivery>(JSONObject(full + ("event_id" to "$event") + ("business_id" to "3a8c154a-50aa-4461-bd6a-117175b58e52")).toString()))
        server.offline = true
        // The same payload under crafts only retries here because the server is offline.
        assertEquals(Result.retry(), run<ManagerPushDelivery>(JSONObject(full + ("event_id" to "$event")).toString()))
    }

    @Test
    fun healthReportsFlushedInBackground() {
        // API reports are kept at most one a minute since the last (the first, one minute after boot).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        signIn()
        val scenario = start(null)
        see("Queued actions")
        // Moving the activity to CREATED takes it off screen. The loop then runs the outbox worker
        // until it succeeds and the startup report has reached the server.
        scenario.moveToState(Lifecycle.State.CREATED)
        compose.waitUntil(40_000) { run<ManagerOutboxWorker>() == Result.success() && "startup" in server.healthReports(crafts) }
        assertTrue("api_success" in server.healthReports(crafts))
    }

    @Test
    fun healthSampleCapAndFlushRules() {
        signIn()
        runBlocking { repeat(12) { app.repository.reportHealth(crafts, "api_success", it * 10L) } }
        server.offline = true
        // An offline flush reports false. Once online, the flush reports true, and the server
        // holds 10 of the 12 samples.
        runBlocking { assertEquals(false, app.repository.flush()) }
        server.offline = false
        runBlocking { assertEquals(true, app.repository.flush()) }
        assertEquals(10, server.healthReports(crafts).size)
        // A refused sample (no access to the business) is dropped, not retried.
        runBlocking { app.repository.reportHealth("00000000-0000-4000-8000-000000000000", "startup", 5) }
        runBlocking { assertEquals(true, app.repository.flush()) }
    }
}
