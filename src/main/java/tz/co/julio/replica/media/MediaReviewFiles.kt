/*
 * Manages a cache folder of reviewed media: it filters reviewable MIME types, spots URIs the app
 * already prepared, creates uniquely named review files and deletes single previews.
 */
package tz.co.julio.replica.media

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

fun reviewableMedia(mime: String) = mime.startsWith("image/") || mime.startsWith("video/")
fun preparedMediaPath(authority: String?, ownAuthority: String, path: String?): Boolean {
    if (authority != ownAuthority) return false
    // For "/media-review/x.jpg" this yields "media-review"; a null path yields null, which matches
    // no section.
    val section = path?.substringAfter('/')?.substringBefore('/')
    return section in setOf("media-review", "profile-crop", "status-video", "status-audio")
}
fun reviewFile(context: Context, suffix: String): File {
    val directory = File(context.cacheDir, "media-review").apply { mkdirs() }
    // Each new file first purges files in the folder that are older than 24 hours.
    directory.listFiles()?.filter { it.isFile && it.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000L }?.forEach(File::delete)
    return File(directory, UUID.randomUUID().toString() + suffix)
}
fun releaseReviewedPreview(context: Context, uri: Uri?) {
    if (uri == null || uri.authority != "${context.packageName}.files" || uri.pathSegments.size != 2 || uri.pathSegments[0] != "media-review") return
    val name = uri.lastPathSegment ?: return
    if (!Regex("[a-f0-9-]{36}\\.(jpg|mp4)").matches(name)) return
    val directory = File(context.cacheDir, "media-review").canonicalFile
    // Canonical paths confirm the file sits directly in the cache folder before it is deleted.
    val file = File(directory, name).canonicalFile
    if (file.parentFile == directory) file.delete()
}
