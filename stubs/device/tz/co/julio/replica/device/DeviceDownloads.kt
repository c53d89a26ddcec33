// Stand-in for the phone's download service and storage: a Robolectric shadow of DownloadManager
// that really fetches each enqueued request's URL into its destination file, keeps its status and
// byte counts for queries and broadcasts DOWNLOAD_COMPLETE as the device does; and a StatFs shadow
// reporting this machine's real free space.
package tz.co.julio.replica.device

import android.app.DownloadManager
import android.content.Intent
import android.os.StatFs
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowStatFs

@Implements(DownloadManager::class)
class DeviceDownloads : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        // The device numbers downloads from 1 (Robolectric's counter starts at 0).
        ShadowDownloadManager::class.java.getDeclaredField("queueCounter").apply { isAccessible = true }
            .let { if (it.getLong(null) < 1) it.setLong(null, 1) }
        val id = super.enqueue(request)
        val shadow = Shadow.extract<ShadowRequest>(request)
        val application = RuntimeEnvironment.getApplication()
        shadow.status = DownloadManager.STATUS_RUNNING
        thread(isDaemon = true) {
            shadow.status = try {
                val target = File(shadow.destination.path!!).apply { parentFile?.mkdirs() }
                val connection = URL(shadow.uri.toString()).openConnection()
                shadow.totalSize = connection.contentLengthLong
                connection.getInputStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            shadow.bytesSoFar += count
                        }
                    }
                }
                DownloadManager.STATUS_SUCCESSFUL
            } catch (_: Exception) {
                DownloadManager.STATUS_FAILED
            }
            application.sendBroadcast(
                Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(application.packageName)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id),
            )
        }
        return id
    }
}

@Implements(StatFs::class)
class DeviceStorage : ShadowStatFs() {
    @Implementation
    override fun restat(path: String) {
        val file = File(path)
        val blocks = { bytes: Long -> (bytes / BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
        registerStats(path, blocks(file.totalSpace), blocks(file.freeSpace), blocks(file.usableSpace))
        super.restat(path)
    }
}
