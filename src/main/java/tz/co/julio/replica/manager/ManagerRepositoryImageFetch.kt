package tz.co.julio.replica.manager

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Returns protected image bytes. Records are cached encrypted per user under a challenge key derived
 * from the URL; the cache is only written while the session that fetched the image is still current.
 */
suspend fun ManagerRepository.image(url: String): ByteArray {
    val account = accountForImage()
    val parsed = url.toHttpUrl()
    // Only same-origin https URLs without embedded credentials are fetched.
    require(
        parsed.scheme == "https" && parsed.host == clientOriginHost() &&
            parsed.port == base.toHttpUrl().port &&
            parsed.username.isEmpty() && parsed.password.isEmpty()
    )
    val key = ManagerSecurity.challenge(url)
    val id = account.getJSONObject("user").getInt("id")
    mutex.withLock {
        db.records().read(id, "media", key)
    }?.let { cached ->
        if (!cachedLease()) throw IllegalArgumentException("Connect to verify business access.")
        return Base64.decode(vault.decrypt(cached.payload), Base64.NO_WRAP)
    }
    val bytes = exchange(
        Request.Builder().url(parsed).header(
            "Authorization",
            "Bearer ${account.getString("access_token")}"
        )
            .build(),
        ManagerNetworkStage.IMAGE
    ) { response ->
        if (!response.isSuccessful) throw ManagerFailure(response.code, "Image unavailable")
        val source = response.body ?: throw IOException("Image unavailable")
        // contentLength() is -1 when unknown, so this only rejects declared oversize bodies; the
        // loop below enforces 15 MiB (15,728,640 bytes) on what actually arrives.
        require(source.contentLength() <= 15 * 1_048_576L)
        source.byteStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                require(output.size() + count <= 15 * 1_048_576)
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
    }
    mutex.withLock {
        load()
        // load() rereads the session; if it changed during the download, the bytes are returned
        // but not cached under the old account.
        if (session?.optString("session_id") == account.getString("session_id")) {
            db.records().apply {
                val budget = 32L * 1_048_576
                // Past 32 MiB, all of this user's media is dropped before the put, so the total
                // can exceed the budget by one image.
                if (mediaBytes(id) > budget) forget(id, "media")
                put(
                    ManagerRecord(
                        id,
                        "media",
                        key,
                        vault.encrypt(Base64.encodeToString(bytes, Base64.NO_WRAP)),
                        System.currentTimeMillis()
                    )
                )
            }
        }
    }
    return bytes
}
