/*
 * Tracks whether a newer build of this manager app is published, downloads it through Android's
 * DownloadManager, hands verification to a WorkManager job and then opens the system package
 * installer. Every result the UI sees goes into one MutableStateFlow of AppUpdateState, changed
 * through copy so each writer touches only its own fields. Lasting progress lives in the
 * "manager-updates" preferences: the download id, the chosen release and delta as JSON, the
 * verified digest or verification error, and skip and prompt markers. The flow runs check,
 * download, completion broadcast or polling refresh, scheduled verification, then install.
 * cancelDownload clears all of it and bumps downloadRevision so that late async results are
 * ignored.
 */
package tz.co.julio.replica.manager

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.format.DateUtils
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class ManagerAppUpdates(internal val app: ManagerApp) {
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and Main.immediate runs
     * a launched block at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val prefs = app.getSharedPreferences("manager-updates", Context.MODE_PRIVATE)
    /**
     * The !! makes construction throw if the DownloadManager service cannot be obtained.
     */
    internal val downloadManager = app.getSystemService(DownloadManager::class.java)!!
    /**
     * Serializes verify so two worker runs never check the same files at once.
     */
    private val mutex = Mutex()
    internal val mutable = MutableStateFlow(AppUpdateState())
    internal val state: StateFlow<AppUpdateState> = mutable
    /**
     * Set while a check is in flight, so a second call returns instead of starting an overlapping
     * request.
     */
    private var checking = false
    /**
     * Polling loop that runs only while the app is in the foreground; foreground(false) cancels
     * it.
     */
    private var poll: Job? = null
    /**
     * Blocks a second install tap while the first is still verifying the file or opening the
     * installer.
     */
    private var installing = false
    /**
     * Bumped under metadataLock by download and cancelDownload; a coroutine keeps the value it
     * started with and writes failure state only if nothing bumped it since. Volatile lets that
     * later comparison read it without the lock.
     */
    @Volatile internal var downloadRevision = 0L
    /**
     * In-memory copy of the last successful check time, used by the six-hour throttle in check.
     */
    private var lastCheck = prefs.getLong("last_check", 0L)
    /**
     * Guards the revision bump together with the preference removals and file deletions in
     * cancelDownload.
     */
    internal val metadataLock = Any()

    /**
     * Read fresh from preferences on every access; -1 means no download, and callers treat any
     * value below 1 as none.
     */
    internal val downloadId get() = prefs.getLong("download_id", -1L)

    init {
        // DownloadManager's completion broadcast hands a finished download on to verification.
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra gives -1, which downloadCompleted rejects: either it differs
                // from the saved id, or, with nothing saved, it equals the default completion_id.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Runs on IO because downloadCompleted queries DownloadManager and may block for
                // up to five seconds.
                scope.launch(Dispatchers.IO) { downloadCompleted(id) }
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Clears the throttle so the next check runs. The check starts at once only in the foreground;
     * otherwise the next foreground(true) performs it.
     */
    fun releaseHint() {
        lastCheck = 0L
        prefs.edit().remove("last_check").apply()
        if (app.isForeground) check()
    }

    /**
     * Null when nothing is saved, the JSON is malformed or parseAppRelease rejects it.
     */
    internal fun savedRelease() = runCatching {
        prefs.getString("release", null)?.let { source -> parseAppRelease(JSONObject(source)) }
    }.getOrNull()

    /**
     * The verified APK is kept in private app storage and named by version code, so each release
     * has its own file.
     */
    internal fun readyFile(release: AppRelease) = File(app.filesDir, "app-updates/Replica-Manager-${release.code}.apk")

    /**
     * A saved delta counts only while it is still one of the release's listed deltas and still
     * valid for it; null means the full APK path is in use.
     */
    internal fun savedDelta(release: AppRelease) = runCatching {
        prefs.getString("delta", null)?.let { source -> parseDelta(JSONObject(source)) }
            ?.takeIf { it in release.deltas && it.valid(release.code, release.bytes) }
    }.getOrNull()

    /**
     * Where DownloadManager writes the download, in the app's external downloads directory, with
     * an extension that depends on whether a delta is used. Null when external storage is
     * unavailable.
     */
    internal fun sourceFile(release: AppRelease, delta: DeltaDownload? = savedDelta(release)) = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let {
        File(it, "manager-updates/${release.code}.${if (delta == null) "apk" else "rpd.gz"}")
    }

    fun foreground(active: Boolean) {
        if (!active) {
            poll?.cancel()
            poll = null
            return
        }
        // One immediate refresh of any running download, then a throttled check.
        scope.launch {
            safeRefresh()
            check()
        }
        // Cancels an earlier loop first so repeated foreground(true) calls never leave two polls
        // running.
        poll?.cancel()
        poll = scope.launch {
            while (isActive) {
                // Polls DownloadManager every 1.5 seconds, but only while a download id is saved.
                if (downloadId > 0) safeRefresh()
                delay(1500)
            }
        }
    }

    /**
     * Rethrows cancellation so a cancelled poll really stops; any other failure becomes a message
     * instead of crashing the loop.
     */
    private suspend fun safeRefresh() = try {
        refreshDownload()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        mutable.update { current -> current.copy(error = "Update progress is unavailable. Try again later.") }
    }

    /**
     * Automatic checks are throttled to one per 21,600,000 ms (six hours). Example: a check three
     * hours after the last returns here unless manual. Even a manual call returns while another
     * check is running.
     */
    fun check(manual: Boolean = false) {
        val now = System.currentTimeMillis()
        if (checking || !manual && now - lastCheck < 21_600_000L) return
        checking = true
        // Only a manual check opens the dialog, and an already open dialog stays open.
        mutable.update { current -> current.copy(checking = true, dialog = manual || current.dialog, error = null) }
        scope.launch {
            try {
                val release = withContext(Dispatchers.IO) { fetchLatestRelease() }
                // lastCheck moves only after a fetch succeeds, so a failed fetch leaves the next
                // automatic check unthrottled.
                lastCheck = System.currentTimeMillis()
                prefs.edit().putLong("last_check", lastCheck).apply()
                // Every fetched release goes into history, including releases that will not be
                // offered.
                if (release != null) rememberRelease(release)
                when {
                    // 9 is passed to newer as the installed version code; newer also requires
                    // minSdk to fit this device.
                    release != null && release.newer(9, Build.VERSION.SDK_INT) -> {
                        // Automatic checks show the dialog unless the user chose "later" for this
                        // same code within the last day.
                        val show = manual || UpdatePolicy.remind(
                            release.code, prefs.getInt("skipped_code", 0), prefs.getLong("skipped_at", 0L), lastCheck
                        )
                        val saved = savedRelease()
                        // A download saved for a different release is dropped so the newer one can
                        // replace it. The phase is kept only if a download still exists after
                        // that.
                        if (downloadId > 0 && saved?.code != release.code) cancelDownload()
                        mutable.update {
                            it.copy(
                                release = release, dialog = show || it.dialog,
                                phase = if (downloadId > 0) it.phase else "idle", upToDate = false,
                            )
                        }
                    }
                    // A release reaches this branch when it is not above code 9 (up to date) or
                    // needs a newer SDK. Example: code 12 with minSdk 34 on SDK 33 gives upToDate
                    // false and, if manual, the Android-version error.
                    release != null -> {
                        mutable.update { current ->
                            current.copy(
                                release = release, dialog = manual, phase = "idle", upToDate = release.code <= 9,
                                error = if (manual && release.code > 9)
                                    "This update needs a newer Android version." else null,
                            )
                        }
                    }
                    // A manual check that fetched no release still opens the dialog to explain
                    // why.
                    manual -> mutable.update { it.copy(dialog = true, error = "No published update is available. Try again later.") }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failed automatic checks stay silent; only manual ones show an error, separated
                // into offline (IOException) and other failures.
                if (manual) mutable.update { current ->
                    current.copy(
                        dialog = true,
                        error = if (error is IOException) "You're offline. Check for updates when connected."
                        else "Updates are unavailable. Try again later.",
                    )
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the flag cannot stay stuck.
                checking = false
                mutable.update { current -> current.copy(checking = false) }
            }
        }
    }

    fun open() {
        mutable.update { it.copy(dialog = true, error = null) }
        // Opening with no known release triggers a manual check to fetch one.
        if (mutable.value.release == null) check(manual = true)
    }

    fun notes(open: Boolean) = mutable.update { it.copy(notes = open) }

    fun later() {
        // The skipped code and time feed UpdatePolicy.remind, which holds reminders for this
        // release back for one day.
        mutable.value.release?.let { prefs.edit().putInt("skipped_code", it.code).putLong("skipped_at", System.currentTimeMillis()).apply() }
        dismiss()
    }

    fun dismiss() {
        mutable.update { it.copy(dialog = false, notes = false) }
    }

    fun download(wifiOnly: Boolean, fullOnly: Boolean = false) {
        val release = mutable.value.release ?: return
        if (!release.newer(9, Build.VERSION.SDK_INT)) return
        // This release is already downloading or downloaded, so the dialog is shown instead of
        // starting again.
        if (downloadId > 0 && savedRelease()?.code == release.code) {
            open()
            return
        }
        // Ignores repeat taps while a start is still pending.
        if (mutable.value.phase == "starting") return
        // Bumped and read inside the lock so this launch holds a revision that any later cancel or
        // download will supersede.
        val revision = synchronized(metadataLock) { downloadRevision++; downloadRevision }
        mutable.update {
            it.copy(
                dialog = true, phase = "starting",
                totalBytes = release.bytes, error = null, usingDelta = false, deltaFailed = false,
            )
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The revision is passed along with the request.
                    downloadUpdate(this, release, fullOnly, wifiOnly, revision)
                }
                // Picks up the newly saved id and shows its first progress right away.
                refreshDownload()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failure is written only if no later download or cancel has changed the
                // revision since this launch.
                if (revision == downloadRevision) mutable.update {
                    it.copy(phase = "failed", error = "Download could not start. Check your connection and free storage.")
                }
            }
        }
    }

    /**
     * Maps the saved download's DownloadManager row to a phase, progress and message in the state.
     * It returns without changes when no download or no saved release exists.
     */
    private suspend fun refreshDownload() = withContext(Dispatchers.IO) {
        val id = downloadId
        if (id < 1L) return@withContext
        val release = savedRelease() ?: return@withContext
        val delta = savedDelta(release)
        val totalBytes = delta?.bytes ?: release.bytes
        // A saved release no newer than installed code 9 is useless, so its download is removed.
        if (release.code <= 9) {
            cancelDownload()
            return@withContext
        }
        downloadManager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (!cursor.moveToFirst()) {
                if (id == downloadId) mutable.update { it.copy(phase = "failed", error = "Download is no longer available. Try again.") }
                return@use
            }
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            // Negative byte counts are clamped to zero so progress never goes below zero.
            val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)).coerceAtLeast(0)
            val phase = when (status) {
                DownloadManager.STATUS_PAUSED -> "paused"
                // A finished download counts as ready only once the verified digest equals the
                // release's sha256 and the APK file exists; otherwise it is still awaiting
                // verification.
                DownloadManager.STATUS_SUCCESSFUL -> if (
                    prefs.getString("verified", null) == release.sha256 && readyFile(release).isFile
                ) "ready" else "verifying"
                DownloadManager.STATUS_FAILED -> "failed"
                else -> "downloading"
            }
            // When a delta failed to download or to verify, the message offers the full update
            // instead of a plain retry.
            val deltaFailed = delta != null && (phase == "failed" || prefs.contains("verification_error"))
            val message = if (deltaFailed)
                "The smaller update is unavailable. You can download the full update instead."
            else prefs.getString("verification_error", null) ?: when (phase) {
                "failed" -> "Download failed. Check your connection or storage, then retry."
                else -> null
            }
            // Checked again after the query: a cancel or new download during it makes this result
            // stale.
            if (id != downloadId) return@use
            // The id:phase key, such as "42:ready", reports each outcome to diagnostics once per
            // download rather than on every poll.
            val observed = "$id:$phase"
            if (phase in setOf("ready", "failed") && app.diagnostics.business != null &&
                prefs.getString("health_observation", null) != observed
            ) {
                prefs.edit().putString("health_observation", observed).apply()
                app.diagnostics.report(if (phase == "ready") "update_ready" else "update_failed")
            }
            // The dialog pops up for a ready download once per release code, and not during a
            // "later" day.
            val readyPrompt = phase == "ready" && prefs.getInt("ready_prompt_code", 0) != release.code &&
                UpdatePolicy.remind(
                    release.code, prefs.getInt("skipped_code", 0), prefs.getLong("skipped_at", 0L), System.currentTimeMillis(),
                )
            if (readyPrompt) prefs.edit().putInt("ready_prompt_code", release.code).apply()
            mutable.update { current ->
                current.copy(
                    release = release, dialog = current.dialog || readyPrompt,
                    phase = if (current.phase == "installing") current.phase else message?.let { "failed" } ?: phase,
                    progress = (downloaded.toFloat() / totalBytes).coerceIn(0f, 1f),
                    downloadedBytes = downloaded, error = message, totalBytes = totalBytes,
                    usingDelta = delta != null, deltaFailed = deltaFailed,
                )
            }
            // KEEP policy in scheduleVerification means repeated polls do not restart a
            // verification already queued.
            if (phase == "verifying" && message == null) scheduleVerification(id)
        }
    }

    fun cancelDownload() {
        // Read before the preferences are cleared, because the file paths derive from the release.
        val release = savedRelease()
        val id = downloadId
        synchronized(metadataLock) {
            // The revision bump invalidates in-flight download and refresh results. The delta is
            // read next while still saved, so the right source file name is known.
            downloadRevision++
            val delta = release?.let(::savedDelta)
            // commit, not apply, so readers on other threads see the cleared keys as soon as this
            // returns.
            prefs.edit().remove("download_id").remove("release").remove("delta").remove("verified")
                .remove("verification_error").remove("completion_id").commit()
            // Removal errors are ignored; the saved id is already gone.
            if (id > 0) runCatching { downloadManager.remove(id) }
            release?.let {
                sourceFile(it, delta)?.delete()
                readyFile(it).delete()
            }
        }
        // Drops any pending verification job and the update notification for the removed download.
        WorkManager.getInstance(app).cancelUniqueWork("manager-update-verify")
        NotificationManagerCompat.from(app).cancel(ManagerUpdateNotifications.ID)
        mutable.update {
            it.copy(
                phase = "idle", progress = 0f, downloadedBytes = 0L, error = null,
                totalBytes = 0L, usingDelta = false, deltaFailed = false,
            )
        }
    }

    fun retry() {
        // Retry reuses the saved wifi choice; fullOnly stays false, so a delta may be chosen
        // again.
        val wifiOnly = prefs.getBoolean("wifi_only", false)
        cancelDownload()
        download(wifiOnly, fullOnly = false)
    }

    fun downloadFull() {
        val code = mutable.value.release?.code ?: return
        val wifiOnly = prefs.getBoolean("wifi_only", false)
        // Committed synchronously before the cancel and the new download, so it is in place when
        // the download starts.
        prefs.edit().putInt("delta_failed_code", code).commit()
        cancelDownload()
        download(wifiOnly, fullOnly = true)
    }

    internal fun downloadCompleted(id: Long) {
        // Ignores broadcasts for ids other than the saved one, and ids already handled once.
        if (id != downloadId || prefs.getLong("completion_id", -1L) == id) return
        downloadManager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                DownloadManager.STATUS_SUCCESSFUL
            ) {
                // REPLACE restarts verification for a fresh completion. The call blocks up to five
                // seconds for the enqueue to be accepted before the id is marked as handled.
                scheduleVerification(id, completed = true)?.result
                    ?.get(5, java.util.concurrent.TimeUnit.SECONDS)
                // Marked only if the id is still current after the wait.
                if (id == downloadId) prefs.edit().putLong("completion_id", id).commit()
            }
        }
    }

    /**
     * Queues the single unique verification job for a download id, retried with 30-second linear
     * backoff and optionally delayed by 10 seconds. Returns null when the id is no longer the
     * saved one.
     */
    internal fun scheduleVerification(
        id: Long,
        delayed: Boolean = false,
        completed: Boolean = false,
    ): Operation? {
        if (id != downloadId) return null
        return WorkManager.getInstance(app).enqueueUniqueWork(
            "manager-update-verify",
            if (completed) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<VerifyManagerUpdateWorker>()
                .setInputData(workDataOf("download_id" to id))
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS).apply {
                    if (delayed) setInitialDelay(10, TimeUnit.SECONDS)
                }
                .build(),
        )
    }

    /**
     * Each run holds the mutex for its whole IO body, so overlapping worker attempts run one after
     * another.
     */
    internal suspend fun verify(id: Long) = mutex.withLock { withContext(Dispatchers.IO) { ManagerAppUpdatesVerifyBlock(id, this@ManagerAppUpdates).run(this) } }

    /**
     * History keeps newest first, one entry per version_code, capped at 12. Example: a release
     * already listed moves to the front, and the length stays the same.
     */
    private fun rememberRelease(release: AppRelease) {
        val existing = runCatching { JSONArray(prefs.getString("history", "[]")) }.getOrDefault(JSONArray())
        val items = (0 until existing.length()).mapNotNull { existing.optJSONObject(it) }
            .filter { it.optInt("version_code") != release.code }
        // apply writes asynchronously; a malformed stored history was replaced by an empty array
        // above.
        prefs.edit().putString("history", JSONArray((listOf(release.toJson()) + items).take(12)).toString()).apply()
    }

    /**
     * Returns an empty list when nothing is stored or the JSON is malformed; non-object entries
     * are skipped.
     */
    fun history(): List<JSONObject> {
        val items = runCatching { JSONArray(prefs.getString("history", "[]")) }.getOrDefault(JSONArray())
        return (0 until items.length()).mapNotNull { items.optJSONObject(it) }
    }

    fun install(activity: ManagerActivity) {
        val release = savedRelease() ?: return
        // Installs only a newer, installable release whose phase is "ready", and never while
        // another install is running.
        if (!release.newer(9, Build.VERSION.SDK_INT) || mutable.value.phase != "ready" || installing) return
        // Without install permission this opens the settings page and returns; the user has to tap
        // install again afterwards.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:tz.co.julio.replica.manager")))
            } catch (_: Exception) {
                mutable.update { it.copy(error = "Allow app updates for Replica in Android settings.") }
            }
            return
        }
        // Set before launching so a second tap during the file check is rejected.
        installing = true
        scope.launch {
            try {
                mutable.update { it.copy(phase = "installing", error = null) }
                try {
                    val file = readyFile(release)
                    withContext(Dispatchers.IO) {
                        // The file is checked on IO before it is offered to the installer.
                        verifyInstallFile(file, release)
                    }
                    // require throws unless the activity is resumed, which lands in the failure
                    // branch below instead of starting an activity in the background.
                    require(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                    val uri = FileProvider.getUriForFile(app, "tz.co.julio.replica.manager.files", file)
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                    // Back to "ready" so the user can install again if the installer is dismissed.
                    mutable.update { it.copy(phase = "ready") }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    mutable.update {
                        it.copy(
                            phase = "failed",
                            error = "Update could not open. Download again or check Android install permissions.",
                        )
                    }
                }
            } finally {
                // Cleared whatever the outcome, so a later install is not blocked.
                installing = false
            }
        }
    }
}

/**
 * What the update dialog shows: the latest release, whether a check runs, the download phase
 * ("idle", "starting", "downloading", "paused", "verifying", "ready", "installing" or "failed")
 * and its progress.
 */
data class AppUpdateState(
    val release: AppRelease? = null,
    val checking: Boolean = false,
    val dialog: Boolean = false,
    val notes: Boolean = false,
    val upToDate: Boolean = false,
    val phase: String = "idle",
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val usingDelta: Boolean = false,
    val deltaFailed: Boolean = false,
    val error: String? = null,
)

/** One published release of this app, as the update service describes it. */
data class AppRelease(
    val version: String,
    val code: Int,
    val minSdk: Int,
    val bytes: Long,
    val sha256: String,
    val changes: List<UpdateChange>,
    val deltas: List<DeltaDownload>,
) {
    /** The full APK, resolved against the update service's origin. */
    val downloadPath get() = "download/manager/$code.apk"

    /**
     * Accepts only a non-blank version, positive code, minSdk and size, and a 64-character
     * lowercase hex digest.
     */
    fun valid() = version.isNotBlank() && code > 0 && minSdk > 0 && bytes > 0 && sha256.matches(SHA256)

    /** Above the installed version code and installable on this SDK level. */
    fun newer(installed: Int, sdk: Int) = code > installed && minSdk <= sdk
}

/** One release-note line: its kind (e.g. "new" or "fix") and text. */
data class UpdateChange(val kind: String, val text: String)

/**
 * A smaller download that DeltaPatch turns into a release's APK from the installed APK of
 * version fromCode; format "rpd1" is DeltaPatch's gzip-compressed record stream.
 */
data class DeltaDownload(
    val fromCode: Int,
    val baseBytes: Long,
    val baseSha256: String,
    val bytes: Long,
    val sha256: String,
    val format: String,
) {
    /**
     * Example: release code 12 with fromCode 10 gives "download/manager/12-from-10.rpd.gz".
     */
    fun downloadPath(code: Int) = "download/manager/$code-from-$fromCode.rpd.gz"

    /** Fits a release of [code] whose full APK has [fullBytes]: from an older version, and smaller. */
    fun valid(code: Int, fullBytes: Long) = format == "rpd1" && fromCode in 1 until code &&
        baseBytes > 0 && bytes in 1 until fullBytes && baseSha256.matches(SHA256) && sha256.matches(SHA256)
}

/** A "later" choice holds back reminders of that same release for one day. */
internal object UpdatePolicy {
    /**
     * Example: code 12 skipped at T; at T plus two hours the gap lies in [0, one day), so no
     * reminder. At T plus 25 hours, for another code, or when the clock has gone backwards
     * (negative gap), it reminds.
     */
    fun remind(code: Int, skippedCode: Int, skippedAt: Long, now: Long) =
        code != skippedCode || now - skippedAt !in 0 until DateUtils.DAY_IN_MILLIS
}

/** Lowercase hex, as the digests here are written. */
private val SHA256 = Regex("[0-9a-f]{64}")

private fun json(vararg values: Pair<String, Any?>) = JSONObject().apply { values.forEach { (key, value) -> put(key, value) } }

/**
 * Entries that are not JSON objects are skipped instead of failing.
 */
private fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }

/*
 * Converts app release and delta download descriptors to and from JSON, with each toJson writing
 * the same keys its parser reads. Both parsers wrap all reads in runCatching, so a missing key or
 * wrong type yields null instead of an exception. parseAppRelease also drops deltas that fail
 * validation against the release's version code and full size.
 */

/**
 * Key names match those read by parseDelta, so the output parses back.
 */
fun DeltaDownload.toJson(): JSONObject = json(
    "from_code" to fromCode,
    "base_bytes" to baseBytes,
    "base_sha256" to baseSha256,
    "bytes" to bytes,
    "sha256" to sha256,
    "format" to format,
)

/** Parse one app-update delta descriptor defensively; malformed deltas yield null. */
fun parseDelta(data: JSONObject): DeltaDownload? = runCatching {
    DeltaDownload(
        fromCode = data.getInt("from_code"),
        baseBytes = data.getLong("base_bytes"),
        baseSha256 = data.getString("base_sha256"),
        bytes = data.getLong("bytes"),
        sha256 = data.getString("sha256"),
        format = data.getString("format"),
    )
}.getOrNull()

/**
 * Keys mirror parseAppRelease so a saved release reloads through savedRelease.
 */
fun AppRelease.toJson(): JSONObject = json(
    "version" to version,
    "version_code" to code,
    "min_sdk" to minSdk,
    "bytes" to bytes,
    "sha256" to sha256,
    "changes" to JSONArray(changes.map { json("kind" to it.kind, "text" to it.text) }),
    "deltas" to JSONArray(deltas.map { it.toJson() }),
)

fun parseAppRelease(data: JSONObject): AppRelease? = runCatching {
    val code = data.getInt("version_code")
    // Read before the deltas because each delta is checked against this size and code; distinctBy
    // then keeps only the first delta per from_code.
    val fullBytes = data.getLong("bytes")
    // Deltas are optional: an oversized list is ignored and malformed or
    // invalid entries are dropped instead of failing the whole release.
    val deltas = data.optJSONArray("deltas")
        ?.takeIf { it.length() <= 3 }
        ?.objects()
        .orEmpty()
        .mapNotNull { parseDelta(it) }
        .filter { it.valid(code, fullBytes) }
        .distinctBy { it.fromCode }
    // takeIf drops a release that fails valid, so the caller gets null instead of a partial
    // release.
    AppRelease(
        version = data.getString("version"),
        code = code,
        minSdk = data.getInt("min_sdk"),
        bytes = fullBytes,
        sha256 = data.getString("sha256"),
        changes = data.optJSONArray("changes")?.objects().orEmpty().map {
            // Unlike deltas, a change missing kind or text throws, so the whole release parses to
            // null.
            UpdateChange(it.getString("kind"), it.getString("text"))
        },
        deltas = deltas,
    ).takeIf { it.valid() }
}.getOrNull()
