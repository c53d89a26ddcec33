/*
 * Drives the catalogue, inventory and media screens through the Compose test rule, then reads the
 * stub server or the local repository back to show what each tap stored. UI tests begin with
 * start() and the tap, type and see helpers inherited from ManagerScreenTest. Media tests first
 * stage bytes through the private stage helper, so the app opens with uploads already queued or
 * sent. The remaining tests call the rule functions directly, with no screen: template saving,
 * staged-upload limits, media polling and review file naming. The FileProvider root cache is
 * cleared after every test, and again before a picked file is shared, because its static state
 * could otherwise point at an earlier test's folder.
 */
package tz.co.julio.replica.manager

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The catalogue and media jobs from the app's start, and the rules underneath. */
@RunWith(ManagerTestRunner::class)
class ManagerCatalogTest : ManagerScreenTest() {
    /**
     * An empty rule launches nothing by itself; each UI test opens the activity through start(),
     * and some keep the scenario it returns to feed activity results.
     */
    @get:Rule override val compose = createEmptyComposeRule()

    /** FileProvider keeps its roots in a static cache, which outlives each test's data folder here. */
    @org.junit.After
    fun forgetFileProviderRoots() = (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @Test
    fun catalogueNewAndEditListing() {
        start()
        tap("Dashboard")
        tap("Create your next listing")
        see("Kitenge tote bag")
        tap("New")
        type("Title", "Kanga scarf")
        // The grouping comma is accepted in the input; the check below shows 15,000 stored as
        // 1,500,000 minor units, 100 per shilling.
        type("Price (TZS)", "15,000")
        tap("Save listing")
        see("Kanga scarf")
        see("TZS 15,000")
        // The products list also holds the seeded listings, so the new one is picked out by its
        // title.
        val saved = runBlocking { app.repository.call("businesses/$crafts/products") }.objects("products").first { it.optString("title") == "Kanga scarf" }
        assertEquals(1_500_000L, saved.getLong("price_minor"))
        // A sale price above the price comes back as the field's error.
        compose.onAllNodes(hasText("Edit")).onFirst().performClick()
        // 20,000 is above the 15,000 price just saved, so saving is refused with the inline error.
        type("Sale price (TZS)", "20,000")
        tap("Save listing")
        see("The sale price must be below the price.")
    }

    @Test
    fun inventoryRadarAdjustsStock() {
        start()
        tap("Inventory")
        see("Kitenge tote bag")
        tap("Edit stock")
        type("Change (+ or -)", "5")
        type("Reason", "New batch received")
        tap("Adjust recorded stock")
        // Seeing 6 after a +5 change means the seeded recorded stock for the bag was 1.
        see("6")
        val movements = runBlocking { app.repository.call("businesses/$crafts/stock-movements") }.objects("movements")
        // The adjustment is logged as a stock movement whose label joins the listing title and the
        // signed change.
        assertEquals("Kitenge tote bag · +5", movements.first().getString("label"))
    }

    @Test
    fun stagedUploadRetriesThroughTheTransferStagesAndConnectionCheck() {
        // Stages a PDF before the app starts, so Media & storage opens with an incomplete upload
        // to retry.
        stage("%PDF-1.4 price list".toByteArray(), "application/pdf", "price-list.pdf")
        start(null)
        tap("Media & storage")
        see("Incomplete uploads")
        tap("Retry")
        see("Save PDF")
        // The incomplete list clears only once the retried upload finishes; the repository must
        // then hold no staged uploads for the business either.
        compose.waitUntil(10_000) { !has("Incomplete uploads") }
        assertEquals(emptyList<Any>(), runBlocking { app.repository.stagedUploads(crafts) })
        tap("Check connection")
        see("Connected to Tigris upload.")
    }

    /**
     * Signs in, keys the upload by the lowercase hex SHA-256 of its bytes (64 characters, two per
     * digest byte), and stages it with that key as its idempotency key under the current draft
     * session. It returns the key so callers can send the upload.
     */
    private fun stage(bytes: ByteArray, mime: String, name: String) = runBlocking {
        app.repository.signIn("amina", "amina-pass-1")
        val key = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        app.repository.stageUpload(org.json.JSONObject().put("key", key).put("idempotency_key", key).put("business", crafts).put("session", app.repository.draftSession())
            .put("effect", "media").put("purpose", "catalog").put("mime", mime).put("file_name", name).put("upload_id", org.json.JSONObject.NULL), bytes)
        key
    }

    @Test
    fun attachmentSavesTheFileAndPlaysAudio() {
        val bytes = "%PDF-1.4 delivery terms".toByteArray()
        // Stages and sends the PDF before the app starts, with a no-op callback.
        runBlocking { app.repository.sendStagedUpload(stage(bytes, "application/pdf", "terms.pdf"), {}) }
        // Half a second of 8 kHz 16-bit mono silence as a WAV file.
        val wav = java.nio.ByteBuffer.allocate(44 + 8000).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            // Header values worked through: data size 8000 bytes, RIFF size 36 + 8000, format
            // chunk size 16, format 1 (PCM), one channel, 8000 samples a second, byte rate 8000 ×
            // 2 = 16000, block align 2, 16 bits. 8000 bytes at 16000 bytes a second gives the half
            // second, and the buffer of 44 + 8000 means array() returns exactly the header plus
            // the samples.
            put("RIFF".toByteArray()).putInt(36 + 8000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(8000)
        }.array()
        runBlocking { app.repository.sendStagedUpload(stage(wav, "audio/wav", "note.wav"), {}) }
        val scenario = start(null)
        tap("Media & storage")
        tap("Save PDF")
        val saved = java.io.File(app.cacheDir, "saved.pdf")
        // Robolectric's shadow answers the save-document request the app started, in place of the
        // system picker, with RESULT_OK and a file URI in the cache directory.
        scenario.onActivity { org.robolectric.Shadows.shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(saved))) } }
        // Polls until the app has written the file and its bytes match the staged PDF exactly.
        compose.waitUntil(10_000) { saved.exists() && saved.readBytes().contentEquals(bytes) }
        // The audio plays in the sheet from the downloaded copy, which goes when the sheet closes.
        tap("Play audio")
        // The sheet is a window of its own: its PlayerView is found among the window manager's views.
        val windows = Class.forName("android.view.WindowManagerGlobal").let { it.getDeclaredField("mViews").apply { isAccessible = true }.get(it.getMethod("getInstance").invoke(null)) as List<*> }
        // The root views are searched again on each call, so the sheet's PlayerView is found once
        // it appears; the result is null until then.
        fun player() = windows.filterIsInstance<android.view.View>().firstNotNullOfOrNull(::findPlayer)?.player
        // The player runs on its own thread: give it time between checks until it plays the file through.
        compose.waitUntil(20_000) { Thread.sleep(200); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); player()?.run { assertEquals(null, playerError); playbackState == androidx.media3.common.Player.STATE_ENDED } == true }
        tap("Close")
        // Closing the sheet must delete the downloaded copy, kept in the cache directory under the
        // manager-playback- prefix.
        compose.waitUntil(10_000) { app.cacheDir.list()!!.none { it.startsWith("manager-playback-") } }
    }

    /**
     * Depth-first search: returns the view if it is a PlayerView, otherwise the first match among
     * a group's children in order, otherwise null.
     */
    private fun findPlayer(view: android.view.View): androidx.media3.ui.PlayerView? = view as? androidx.media3.ui.PlayerView
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findPlayer(group.getChildAt(it)) } }

    @Test
    fun listingUploadIsReviewedThenUploaded() {
        // Cleared here as well, before getUriForFile, because the @After clear only runs once a
        // test ends and the cache may still hold roots built for another test's files folder.
        forgetFileProviderRoots()
        // Writes a real 8×8 PNG (image type 1 is TYPE_INT_RGB) under app-updates in the files
        // folder; the app's files authority has to serve this path for getUriForFile to succeed.
        val picked = java.io.File(app.filesDir, "app-updates/kanga.png").apply { parentFile!!.mkdirs(); javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, 1), "png", this) }
        val uri = androidx.core.content.FileProvider.getUriForFile(app, "${app.packageName}.files", picked)
        val scenario = start()
        tap("Dashboard")
        tap("Create your next listing")
        tap("New")
        // Each pick taps Upload media and answers the pending picker request with the shared
        // content URI, which opens the media review.
        fun pick() { tap("Upload media"); scenario.onActivity { org.robolectric.Shadows.shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri)) } } }
        pick()
        // The first review is cancelled, and the test waits for it to close before picking the
        // same file again.
        tap("Cancel")
        compose.waitUntil(10_000) { !has("Review media") }
        pick()
        tap("Use image")
        // The reviewed JPEG is staged, sent and polled until ready; then the staged copy goes.
        compose.waitUntil(20_000) { runBlocking { app.repository.stagedUploads(crafts).isEmpty() && app.repository.call("businesses/$crafts/media").objects("media").any { it.optString("mime") == "image/jpeg" } } }
        // The reviewed copy under media-review in the cache must be removed too; a missing folder
        // counts as empty.
        compose.waitUntil(10_000) { java.io.File(app.cacheDir, "media-review").list().isNullOrEmpty() }
    }

    @Test
    fun listingTemplatesAreCheckedAndLoadAgain() = runBlocking {
        app.repository.signIn("amina", "amina-pass-1")
        val key = "listing-templates:$crafts"
        // These three Compose states hold the sheet's name field, template list and error, so the
        // task's outcome is read back from them.
        val name = androidx.compose.runtime.mutableStateOf(""); val templates = androidx.compose.runtime.mutableStateOf(listOf<JSONObject>()); val error = androidx.compose.runtime.mutableStateOf<String?>(null)
        fun save(listing: JSONObject) = SaveTemplateTask(listing, model(), key, name, templates, error)
        // With a listing but no name, the missing name is reported first.
        save(JSONObject().put("title", "Tote")).run()
        assertEquals("Give the template a name.", error.value)
        name.value = "Totes"
        // An empty listing object is refused even once a name is given.
        save(JSONObject()).run()
        assertEquals("Enter listing details first.", error.value)
        save(JSONObject().put("title", "Tote")).run()
        // The valid save persists under the draft key as a single template whose data keeps the
        // listing's fields.
        assertEquals("Tote", app.repository.draft(key)!!.objects("templates").single().getJSONObject("data").getString("title"))
    }

    @Test
    fun stagedUploadsKeepTheirBudgetsAndSession() = runBlocking {
        app.repository.signIn("amina", "amina-pass-1")
        val upload = org.json.JSONObject().put("key", "a".repeat(64)).put("business", crafts).put("session", app.repository.draftSession())
        // A session other than the current draft session is refused.
        org.junit.Assert.assertThrows(IllegalArgumentException::class.java) { runBlocking { app.repository.stageUpload(JSONObject(upload.toString()).put("session", "other")) } }
        // Uppercase hex is refused even at 64 characters, so keys must be lowercase like the
        // SHA-256 keys built in stage.
        org.junit.Assert.assertThrows(IllegalArgumentException::class.java) { runBlocking { app.repository.stageUpload(JSONObject(upload.toString()).put("key", "A".repeat(64))) } }
        // The byte budget is 15 MiB: 15 × 1,048,576 + 1 bytes is one byte over, so it is refused.
        org.junit.Assert.assertThrows(IllegalArgumentException::class.java) { runBlocking { app.repository.stageUpload(upload, ByteArray(15 * 1_048_576 + 1)) } }
        app.repository.stageUpload(upload, ByteArray(10))
        assertEquals(10, app.repository.stagedBytes("a".repeat(64)).size)
        // Discarding removes the entry, leaving the business with no staged uploads.
        app.repository.discardStagedUpload(upload)
        assertEquals(emptyList<Any>(), app.repository.stagedUploads(crafts))
    }

    @Test
    fun pollingEndsReadyFailedOrStillPreparing() = runBlocking {
        val states = ArrayDeque(listOf("processing", "ready"))
        val offline = ManagerTransportFailure(ManagerNetworkStage.MEDIA_STATUS, ManagerNetworkProblem.CONNECTION, java.io.IOException())
        var failures = 1
        // failures starts at 1, so the first status fetch throws a connection failure; the poll
        // continues through it, then sees processing, then ready, which it returns. pause = {}
        // removes the wait between polls.
        assertEquals("ready", managerPollMedia("processing", { it }, { "" }, { if (failures-- > 0) throw offline else states.removeFirst() }, {}, pause = {}))
        // A failed status ends the poll with an exception whose message comes from the message
        // lambda.
        assertEquals("Scan failed", runCatching { managerPollMedia("processing", { it }, { "Scan failed" }, { "failed" }, {}, pause = {}) }.exceptionOrNull()?.message)
        var now = 0L
        // The fake clock moves 60,000 ms on each fetch, so the poll gives up while the status is
        // still processing, without real waiting, and throws the saved-but-still-preparing
        // message.
        val waiting = runCatching { managerPollMedia("processing", { it }, { "" }, { now += 60_000; "processing" }, {}, pause = {}, clock = { now }) }.exceptionOrNull()
        assertTrue(waiting!!.message!!.startsWith("Your upload is saved and is still being prepared."))
    }

    @Test
    fun reviewFilesAreNamedForTheirCleanup() {
        val file = tz.co.julio.replica.media.reviewFile(app, ".jpg")
        // The name is 36 hex digits and hyphens, UUID-shaped, followed by the extension passed in.
        assertTrue(Regex("[a-f0-9-]{36}\\.jpg").matches(file.name))
        // preparedMediaPath accepts a media-review path only when the authority matches the app's
        // own files authority; another authority is rejected.
        assertTrue(tz.co.julio.replica.media.preparedMediaPath("${app.packageName}.files", "${app.packageName}.files", "/media-review/${file.name}"))
        assertFalse(tz.co.julio.replica.media.preparedMediaPath("other.files", "${app.packageName}.files", "/media-review/${file.name}"))
    }
}
