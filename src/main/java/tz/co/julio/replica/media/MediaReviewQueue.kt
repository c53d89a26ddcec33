/*
 * Hands a media URI to a reviewing screen and suspends until that screen answers. review publishes
 * one request at a time on pending under a mutex, and the screen resolves it with accept or
 * cancel. Media that is not an image or video, URIs the app already prepared, and calls made while
 * unavailable are returned unchanged.
 */
package tz.co.julio.replica.media

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MediaReviewQueue {
    @Volatile var available = false
    val pending = MutableStateFlow<MediaReviewRequest?>(null)
    private val mutex = Mutex()
    suspend fun review(context: Context, uri: Uri, cropOnly: Boolean = false, limitMs: Long = 120000L): ReviewedMedia {
        val mime = context.contentResolver.getType(uri).orEmpty()
        if (!available || !reviewableMedia(mime) || preparedMediaPath(uri.authority, "${context.packageName}.files", uri.path))
            return ReviewedMedia(uri, mime)
        return mutex.withLock {
            // available is checked again because it may change while waiting for the lock.
            check(available) { "Open the app before reviewing media." }
            val request = MediaReviewRequest(uri, mime, cropOnly, limitMs)
            pending.value = request
            // Cancels an unfinished deferred and clears pending only if it still holds this
            // request.
            try { request.result.await() } finally { if (!request.result.isCompleted) request.result.cancel(); if (pending.value == request) pending.value = null }
        }
    }
    fun cancel() { pending.value?.result?.cancel(CancellationException("Media review cancelled")); pending.value = null }
    fun accept(context: Context, request: MediaReviewRequest, file: File, mime: String) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        // If the request already completed or was cancelled, the new file is deleted.
        if (!request.result.complete(ReviewedMedia(uri, mime, file))) file.delete()
    }
}
