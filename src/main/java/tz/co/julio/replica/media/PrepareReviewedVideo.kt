package tz.co.julio.replica.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import androidx.media3.common.Effect
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Writes the clip from startMs, lengthMs long, of the video at uri to output as MP4. Samples are
 * copied as they are, from the key frame at or before startMs, so nothing is re-encoded. Effects
 * need a transcoder, which this app does not ship: a clip with effects fails instead of losing them.
 */
suspend fun prepareReviewedVideo(
    context: Context,
    uri: Uri,
    startMs: Long,
    lengthMs: Long,
    effects: List<Effect>,
    output: File,
) = withContext(Dispatchers.IO) {
    require(effects.isEmpty()) { "Video effects are unavailable." }
    val extractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    try {
        extractor.setDataSource(context, uri, null)
        val target = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
        val tracks = HashMap<Int, Int>()
        var bufferSize = 1 shl 20
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
            if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
            extractor.selectTrack(index)
            tracks[index] = target.addTrack(format)
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
            if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION)) target.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
        }
        require(tracks.isNotEmpty()) { "This video has no playable tracks." }
        val endUs = (startMs + lengthMs) * 1000L
        extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        target.start()
        val buffer = ByteBuffer.allocate(bufferSize)
        val info = MediaCodec.BufferInfo()
        var firstUs = -1L
        while (true) {
            ensureActive()
            val track = extractor.sampleTrackIndex
            if (track < 0) break
            val time = extractor.sampleTime
            // A track past the end is dropped; the copy ends when no selected track is left.
            if (time >= endUs) {
                extractor.unselectTrack(track)
                continue
            }
            if (firstUs < 0) firstUs = time
            info.set(
                0, extractor.readSampleData(buffer, 0), (time - firstUs).coerceAtLeast(0L),
                if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
            )
            target.writeSampleData(tracks.getValue(track), buffer, info)
            extractor.advance()
        }
        target.stop()
    } finally {
        muxer?.release()
        extractor.release()
    }
}
