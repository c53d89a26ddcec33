/*
 * Follows the app update flow from the app's start and checks the release and reminder rules
 * underneath. The server replacement's latest release code decides what the screen offers; the
 * update manager downloads through the platform DownloadManager, verifies the file against the
 * release digest, posts a notification and hands the package to the installer. Two screen tests
 * cover downloading and installing and the Later choice. Two direct tests cover a failed
 * verification and the parsing, delta and reminder rules without any screen.
 */
package tz.co.julio.replica.manager

import android.Manifest
import android.app.NotificationManager
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** App updates from the app's start, and the release and reminder rules underneath. */
@RunWith(ManagerTestRunner::class)
class ManagerUpdatesTest : ManagerScreenTest() {
    @get:Rule override val compose = createEmptyComposeRule()

    @Test
    fun downloadVerifyNotifyAndInstall() {
        // Raising the server's latest code to 10 makes release 1.0.10 the one offered.
        server.updates.latestCode = 10
        // Notifications and package installs are granted up front, so neither permission request
        // interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // WorkManager outlives one test's application in Robolectric: give this one its own.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        start()
        see("Replica Manager 1.0.10")
        see("New: Release 10 of Replica Manager.")
        tap("Release history")
        see("1.0.10 (10)")
        tap("Download")
        // The dialog refreshes the download's progress every 1.5 s of the phone's clock.
        compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); Thread.sleep(200); has("Install") }
        // A notification with this id must have been posted by the time Install is offered.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(908018))
        tap("Install")
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Drains every activity start the shadow recorded and looks for a view intent with the
            // package archive type, which is how the install is handed over.
            generateSequence { shadowOf(app).nextStartedActivity }.any {
                it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive"
            }
        }
    }

    @Test
    fun manualCheckUpToDateThenLaterHoldsTheReminderBack() {
        // The extra opens the update sheet at once, so the first check still finds no newer
        // release.
        start(intent = Intent(app, ManagerActivity::class.java).putExtra("manager_update_open", true))
        see("Replica Manager is up to date.")
        server.updates.latestCode = 10
        tap("Check again")
        see("Replica Manager 1.0.10")
        tap("Later")
        compose.waitUntil(5_000) { !has("Replica Manager 1.0.10") }
        // The hint runs on the UI thread and the looper is drained until checking ends; the
        // release put off with Later must still stay hidden.
        compose.runOnUiThread { app.updates.releaseHint() }
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !app.updates.state.value.checking }
        compose.waitForIdle()
        assertFalse(has("Replica Manager 1.0.10"))
    }

    @Test
    fun verificationRefusesADownloadThatIsNotTheRelease() {
        server.updates.latestCode = 10
        val updates = app.updates
        // The fetched release with its digest replaced no longer matches the file that will be
        // downloaded.
        val release = runBlocking { updates.fetchLatestRelease() }!!.copy(sha256 = "0".repeat(64))
        val id = updates.downloadManager.enqueue(
            DownloadManager.Request(Uri.parse(BuildConfig.BASE_URL + "download/manager/10.apk"))
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "manager-updates/10.apk"),
        )
        // The update prefs are set as if this release had been enqueued with this download id, so
        // verify checks the file against it.
        updates.prefs.edit().putString("release", release.toJson().toString()).putLong("download_id", id).commit()
        // verify returns false until the download has been handled, so the loop polls; the failed
        // check leaves the error text and no ready file.
        while (!runBlocking { updates.verify(id) }) Thread.sleep(100)
        assertEquals("Update verification failed. Download again.", updates.prefs.getString("verification_error", null))
        assertFalse(updates.readyFile(release).exists())
    }

    @Test
    fun releaseRulesAndReminders() {
        val sha = "a".repeat(64)
        // One delta entry from the given code with the given size; the base size and digests are
        // fixed.
        fun delta(from: Int, bytes: Long) = JSONObject().put("from_code", from).put("base_bytes", 10).put("base_sha256", sha)
            .put("bytes", bytes).put("sha256", sha).put("format", "rpd1")
        // The deltas hold two from code 9 and one from code 10, the release's own code.
        val json = JSONObject().put("version", "1.0.10").put("version_code", 10).put("min_sdk", 26).put("bytes", 100).put("sha256", sha)
            .put("changes", JSONArray().put(JSONObject().put("kind", "fix").put("text", "Faster sync")))
            .put("deltas", JSONArray().put(delta(9, 40)).put(delta(9, 50)).put(delta(10, 40)))
        val release = parseAppRelease(json)!!
        // The second delta from 9 and the one from the release's own code are dropped.
        assertEquals(listOf(9), release.deltas.map { it.fromCode })
        assertEquals(40L, release.deltas.single().bytes)
        // toJson and parseAppRelease round-trip to an equal release.
        assertEquals(release, parseAppRelease(release.toJson()))
        // With min_sdk 26, release 10 is newer for installed code 9 on SDK 35, but not for code
        // 10, and not on SDK 25.
        assertTrue(release.newer(9, 35))
        assertFalse(release.newer(10, 35))
        assertFalse(release.newer(9, 25))
        // A delta no smaller than the full package, more than three deltas, a bad digest or a change without text.
        assertNull(parseDelta(JSONObject()))
        // A 100-byte delta is no smaller than the 100-byte package, so it is not valid.
        assertFalse(parseDelta(delta(9, 100))!!.valid(10, 100))
        // Four deltas are over the limit, so all of them are dropped while the release itself
        // still parses.
        assertTrue(parseAppRelease(JSONObject(json.toString()).put("deltas", JSONArray(List(4) { delta(9, 40) })))!!.deltas.isEmpty())
        // A short, upper-case digest refuses the whole release, as does a change entry without
        // text.
        assertNull(parseAppRelease(JSONObject(json.toString()).put("sha256", "ABC")))
        assertNull(parseAppRelease(JSONObject(json.toString()).put("changes", JSONArray().put(JSONObject().put("kind", "new")))))
        // "Later" holds back the same release for one day, never another one.
        val day = 86_400_000L
        // The same release put off at 1,000 stays quiet until a full day has passed; one
        // millisecond earlier it is still held back.
        assertFalse(UpdatePolicy.remind(10, 10, 1_000L, 1_000L + day - 1))
        assertTrue(UpdatePolicy.remind(10, 10, 1_000L, 1_000L + day))
        // A newer code than the one put off reminds at once.
        assertTrue(UpdatePolicy.remind(11, 10, 1_000L, 1_000L))
        // A now earlier than the recorded Later time also reminds, so a clock set back cannot hold
        // the release back indefinitely.
        assertTrue(UpdatePolicy.remind(10, 10, 2_000L, 1_000L))
    }
}
