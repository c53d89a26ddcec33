/*
 * Verifies a finished update download and moves the result into the ready file. run first checks
 * that the id is still the current download and that DownloadManager reports it as successful. It
 * then builds a temporary file in one of two ways: it copies and hashes the full package, or it
 * applies a delta to the installed app's package. After a package match check, the temporary file
 * is renamed into place under metadataLock, which also guards the failure record. It returns false
 * only when the download is unfinished or cannot be queried.
 */
package tz.co.julio.replica.manager

import android.app.DownloadManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class ManagerAppUpdatesVerifyBlock(
    private val id: Long,
    private val updates: ManagerAppUpdates,
) {
    suspend fun run(scope: CoroutineScope): Boolean {
        // A different current id means this download was replaced, so there is nothing to verify.
        if (id != updates.downloadId) return true
        val release = updates.savedRelease() ?: return true
        if (release.code <= 9) return true
        val delta = updates.savedDelta(release)
        val source = updates.sourceFile(release, delta) ?: return true
        // If the query returns no cursor, run returns false, the same as for an unfinished
        // download.
        updates.downloadManager.query(
            DownloadManager.Query().setFilterById(id),
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return true
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            // A failed download ends here without recording a verification error.
            if (status == DownloadManager.STATUS_FAILED) return true
            // Only a finished download goes on to verification.
            if (status != DownloadManager.STATUS_SUCCESSFUL) return false
        } ?: return false
        // Skips the work when this hash is already recorded and its ready file still exists.
        if (updates.prefs.getString("verified", null) == release.sha256
            && updates.readyFile(release).isFile
        ) return true
        val output = updates.readyFile(release)
        output.parentFile?.mkdirs()
        // The temporary file is created in the ready file's own directory, so the later renameTo
        // stays within one directory.
        val temp = File.createTempFile("replica-${release.code}-", ".part", output.parentFile)
        try {
            if (delta == null) {
                require(source.length() == release.bytes) { "Update verification failed. Download again." }
                val hash = MessageDigest.getInstance("SHA-256")
                var written = 0L
                source.inputStream().use { input ->
                    temp.outputStream().use { target ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            scope.ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            written += count
                            // Stops the copy if the file grows past the expected size while it is
                            // being read, even though the length check above passed.
                            require(written <= release.bytes)
                            hash.update(buffer, 0, count)
                            target.write(buffer, 0, count)
                        }
                    }
                }
                // Each byte becomes two lowercase hex digits, so a byte of -1 formats as "ff". The
                // joined string is compared with release.sha256 as text.
                require(hash.digest().joinToString("") { "%02x".format(it) } == release.sha256) {
                    "Update verification failed. Download again."
                }
            } else {
                require(delta.fromCode == 9)
                DeltaPatch.apply(
                    File(updates.app.applicationInfo.sourceDir),
                    source,
                    temp,
                    delta,
                    release.bytes,
                    release.sha256,
                ) { scope.ensureActive() }
            }
            require(UpdatePackage.matches(updates.app, temp, release)) {
                "This update does not match the installed Replica. Download again."
            }
            synchronized(updates.metadataLock) {
                // The id is checked again under the lock because it may change during a long
                // verification. In that case, finally still removes the temporary file.
                if (id != updates.downloadId) {
                    return true
                }
                check(temp.renameTo(output))
                updates.prefs.edit()
                    .putString("verified", release.sha256)
                    .remove("verification_error")
                    .commit()
            }
            if (id == updates.downloadId) {
                ManagerUpdateNotifications.ready(updates.app, release)
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (@Suppress("TooGenericExceptionCaught") error: Exception) {
            synchronized(updates.metadataLock) {
                if (id == updates.downloadId) {
                    val editor = updates.prefs.edit()
                        .putString("verification_error", "Update verification failed. Download again.")
                        .remove("verified")
                    if (delta != null) editor.putInt("delta_failed_code", release.code)
                    editor.commit()
                    // Removes any older ready file so that it does not remain beside the recorded
                    // error.
                    output.delete()
                }
            }
        } finally {
            // After a successful rename this path no longer exists, so the delete only clears
            // leftovers from failures or early returns.
            temp.delete()
        }
        return true
    }
}
