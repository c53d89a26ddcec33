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
                .put("mime", reviewed.mime.ifBlank { "application/octet-stream" }).put("file_name", uri.lastPathSegment ?: "upload").put("byte_size", bytes.size),
            bytes,
        )
        return sendStagedUpload(model, key, onProgress)
    } finally {
        releaseReviewedPreview(context, reviewed.uri)
    }
}

/** Sends a staged upload through the media-transfers stages (start, chunks, complete) and polls media/{id} until it is ready; the staged copy goes once it is. */
internal suspend fun sendStagedUpload(model: ManagerModel, key: String, onProgress: (String) -> Unit): JSONObject {
    val staged = model.repository.stagedUpload(key) ?: error("This upload is no longer saved on this phone.")
    val bytes = model.repository.stagedBytes(key)
    onProgress("Starting upload…")
    val transfer = model.repository.call(
        "media-transfers", "POST",
        JSONObject().put("business_id", staged.getString("business")).put("purpose", staged.optString("purpose", "catalog")).put("mime", staged.getString("mime"))
            .put("file_name", staged.optString("file_name")).put("byte_size", bytes.size).put("sha256", key),
    ).getJSONObject("transfer")
    val size = transfer.optInt("chunk_size", 1_048_576)
    for (offset in bytes.indices step size) {
        onProgress("Uploading ${offset * 100 / bytes.size}%")
        model.repository.multipart("media-transfers/${transfer.getString("id")}/chunks", bytes.copyOfRange(offset, minOf(bytes.size, offset + size)).toRequestBody("application/octet-stream".toMediaType()))
    }
    val media = model.repository.call("media-transfers/${transfer.getString("id")}/complete", "POST", JSONObject()).getJSONObject("media")
    val ready = managerPollMedia(media, { it.optString("state") }, { it.optString("failure_reason").ifBlank { "The file could not be prepared." } }, { model.repository.call("media/${media.getString("id")}").getJSONObject("media") }, onProgress)
    model.repository.forgetStaged(key)
    return ready
}
