package tz.co.julio.replica.manager

import android.content.Context
import android.net.Uri
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tz.co.julio.replica.media.releaseReviewedPreview

/**
 * One picked file to a ready media record: review (crop or trim) through the app's MediaReviewQueue,
 * stage it on this phone (sha-256 key, bytes within the budgets), send it and poll until it is ready.
 * A failed send leaves the staged upload for Retry in Media & storage.
 */
internal suspend fun managerUpload(model: ManagerModel, context: Context, business: String, uri: Uri, purpose: String = "catalog", onProgress: (String) -> Unit): JSONObject {
    val reviewed = (context.applicationContext as ManagerApp).mediaReviews.review(context, uri)
    try {
        onProgress("Saving on this phone…")
        val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(reviewed.uri)?.use { it.readBytes() } } ?: error("This file could not be read.")
        val key = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        model.repository.stageUpload(
            JSONObject().put("key", key).put("business", business).put("session", model.repository.draftSession()).put("effect", "media").put("purpose", purpose)
                .put("mime", reviewed.mime.ifBlank { "application/octet-stream" }).put("file_name", uri.lastPathSegment ?: "upload").put("byte_size", bytes.size)
                .put("idempotency_key", key).put("upload_id", JSONObject.NULL).put("stage", "staged").put("attempts", 0),
            bytes,
        )
        return model.repository.sendStagedUpload(key, onProgress)
    } finally {
        releaseReviewedPreview(context, reviewed.uri)
    }
}

/**
 * Sends a staged upload through the media-transfers stages (start, chunks, complete) and polls media/{id}
 * until it is ready; the staged copy goes once it is. A failure is recorded on the staged upload
 * (attempts, last error, a "failed-" stage) for Retry in Media & storage.
 */
internal suspend fun ManagerRepository.sendStagedUpload(key: String, onProgress: (String) -> Unit, sent: (Long) -> Unit = {}): JSONObject {
    val staged = stagedUpload(key) ?: error("This upload is no longer saved on this phone.")
    val bytes = stagedBytes(key)
    var stage = "transfer"
    try {
        onProgress("Starting upload…")
        val transfer = call(
            "media-transfers", "POST",
            JSONObject().put("business_id", staged.getString("business")).put("purpose", staged.optString("purpose", "catalog")).put("mime", staged.getString("mime"))
                .put("file_name", staged.optString("file_name")).put("byte_size", bytes.size).put("sha256", key),
        ).getJSONObject("transfer")
        stageUpload(staged.put("upload_id", transfer.getString("id")).put("stage", "transfer"))
        val chunkSize = transfer.optInt("chunk_size", 1_048_576)
        for (offset in bytes.indices step chunkSize) {
            onProgress("Uploading ${offset * 100 / bytes.size}%")
            multipart("media-transfers/${transfer.getString("id")}/chunks", bytes.copyOfRange(offset, minOf(bytes.size, offset + chunkSize)).toRequestBody("application/octet-stream".toMediaType()))
            sent(minOf(bytes.size, offset + chunkSize).toLong())
        }
        val media = call("media-transfers/${transfer.getString("id")}/complete", "POST", JSONObject()).getJSONObject("media")
        stage = "processing"
        val ready = managerPollMedia(media, { it.optString("state") }, { it.optString("failure_reason").ifBlank { "The file could not be prepared." } }, { call("media/${media.getString("id")}").getJSONObject("media") }, onProgress)
        forgetStaged(key)
        return ready
    } catch (e: Exception) {
        if (e !is kotlinx.coroutines.CancellationException) runCatching { stageUpload(staged.put("stage", "failed-$stage").put("attempts", staged.optInt("attempts") + 1).put("last_error", e.message.orEmpty())) }
        throw e
    }
}

/** Retry in Media & storage: sends the staged upload again, reporting the bytes sent. */
internal suspend fun ManagerRepository.retryStagedUpload(business: String, upload: JSONObject, progress: (Long) -> Unit): JSONObject {
    require(upload.optString("business") == business) { "This upload belongs to another business." }
    return sendStagedUpload(upload.getString("key"), {}, progress)
}

/** Discard: the staged upload and its saved bytes leave this phone. */
internal suspend fun ManagerRepository.discardStagedUpload(upload: JSONObject) = forgetStaged(upload.getString("key"))

/** Discard of a staged change other than a media upload (its record and any bytes). */
internal suspend fun ManagerRepository.discardStagedEffect(upload: JSONObject) = forgetStaged(upload.getString("key"))

/** Whether this phone reaches the upload service (the Manager server's HTTPS), without account details. */
internal suspend fun ManagerRepository.canReachStorage(): Boolean = runCatching { checkConnection() }.isSuccess
