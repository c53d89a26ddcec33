/*
 * Picks either a delta patch or the full package for a release, checks storage and the https base
 * URL, then enqueues a DownloadManager request and records it in prefs. A delta is used only when
 * fullOnly is false, no delta failure is stored for this release code, the app has no split APKs,
 * and the installed APK matches the delta's base size and SHA-256. The prefs writes and the
 * enqueue run under metadataLock and are skipped if revision or the tracked release changed
 * meanwhile. Afterwards the state gets the expected byte total and verification is scheduled for
 * the download id.
 */
package tz.co.julio.replica.manager

import android.app.DownloadManager
import android.os.Environment
import android.os.StatFs
import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

internal fun ManagerAppUpdates.downloadUpdate(
    scope: CoroutineScope,
    release: AppRelease,
    fullOnly: Boolean,
    wifiOnly: Boolean,
    revision: Long,
) {
    // Only the delta whose fromCode is 9 is considered.
    val delta = release.deltas.firstOrNull { it.fromCode == 9 }
    val sourceApk = File(app.applicationInfo.sourceDir)
    val selectedDelta = if (
        !fullOnly &&
        prefs.getInt("delta_failed_code", 0) != release.code &&
        app.applicationInfo.splitSourceDirs.isNullOrEmpty() &&
        delta != null &&
        sourceApk.isFile &&
        sourceApk.length() == delta.baseBytes &&
        try {
            // The lambda throws CancellationException once scope is cancelled, so a cancelled hash
            // ends the whole call.
            DeltaPatch.hash(sourceApk) { scope.ensureActive() } == delta.baseSha256
        } catch (e: CancellationException) {
            // This is rethrown so that cancellation does not quietly fall back to the full
            // package.
            throw e
        } catch (e: Exception) {
            // Any other hashing failure selects the full package instead of the delta.
            false
        }
    ) delta else null
    val destination = sourceFile(release, selectedDelta)
        ?: throw IllegalStateException("Download storage is unavailable.")
    val available = StatFs(app.filesDir.absolutePath).availableBytes
    // Room for twice the update plus a 32 MiB reserve.
    if (available <= release.bytes * 2 + 33_554_432L) {
        throw IllegalArgumentException("Free some storage before updating.")
    }
    val base = ManagerNetwork.base(BuildConfig.BASE_URL).takeIf { it.scheme == "https" }
        ?: throw IllegalArgumentException("A secure update connection is required.")
    // A chosen delta resolves its own path for release.code against base; otherwise the release's
    // path is used.
    val source = Uri.parse(base.resolve(selectedDelta?.downloadPath(release.code) ?: release.downloadPath).toString())
    val request = DownloadManager.Request(source)
        .setTitle("Replica Manager ${release.version}")
        .setDescription(if (selectedDelta == null) "Downloading your app update" else "Downloading a smaller app update")
        .setMimeType(if (selectedDelta == null) "application/vnd.android.package-archive" else "application/octet-stream")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        .setAllowedOverRoaming(false)
        .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "manager-updates/${destination.name}")
    if (wifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
    val id = synchronized(metadataLock) {
        // This return leaves downloadUpdate itself, so a superseded call neither enqueues nor
        // updates state.
        if (revision != downloadRevision || mutable.value.release?.sha256 != release.sha256) return
        destination.parentFile?.mkdirs()
        // An old file with the same name is removed before the new download takes its place.
        if (destination.exists()) destination.delete()
        // commit() writes synchronously, so the release and delta are stored and old verification
        // results are cleared before the download exists.
        prefs.edit()
            .putString("release", release.toJson().toString())
            .putString("delta", selectedDelta?.toJson()?.toString())
            .putBoolean("wifi_only", wifiOnly)
            .remove("verified")
            .remove("completion_id")
            .remove("verification_error")
            .commit()
        downloadManager.enqueue(request).also { prefs.edit().putLong("download_id", it).commit() }
    }
    mutable.update { it.copy(
        totalBytes = selectedDelta?.bytes ?: release.bytes,
        usingDelta = selectedDelta != null,
    ) }
    // This runs only after totalBytes and usingDelta are set.
    scheduleVerification(id, completed = true)
}
