/*
 * Prepares a video under review into a fresh MP4 cache file using the chosen start, length and
 * effects, then hands it to the queue and reports failures through compose state.
 */
package tz.co.julio.replica.media

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Effect
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException

suspend fun runVideoReview(
    context: Context,
    player: ExoPlayer,
    request: MediaReviewRequest,
    selectedEffects: List<Effect>,
    queue: MediaReviewQueue,
    start: MutableLongState,
    length: MutableLongState,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val output = reviewFile(context, ".mp4")
    try {
        player.stop()
        player.clearMediaItems()
        prepareReviewedVideo(context, request.uri, start.longValue, length.longValue, selectedEffects, output)
        // Prepared clips must be non-empty and at most 15 MiB
        require(output.length() in 1..15728640L) { "Try a shorter video." }
        queue.accept(context, request, output, "video/mp4")
    } catch (exception: CancellationException) {
        output.delete()
        throw exception
    } catch (exception: Exception) {
        // Other failures, including the size check, delete the file and show a message instead of
        // throwing.
        output.delete()
        error.value = "Could not prepare this video. Try a shorter clip or another video."
    } finally {
        // busy is reset on success, failure and cancellation alike.
        busy.value = false
    }
}
