/*
 * Asks the https update server for the latest manager release, with a 10-second call timeout and a
 * persisted rollout cohort header. It returns null when the server reports no update. It throws on
 * an HTTP failure, a body over 8 KiB, or a different package name; otherwise it parses the JSON
 * into an AppRelease.
 */
package tz.co.julio.replica.manager

import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ManagerAppUpdates.fetchLatestRelease(): AppRelease? {
    val base = ManagerNetwork.base(BuildConfig.BASE_URL).takeIf { it.scheme == "https" }
        ?: throw IllegalArgumentException("A secure update connection is required.")
    val url = base.resolve("download/manager/latest")
        ?: throw IllegalStateException("Update unavailable.")
    // A stored cohort outside 0..9999 is replaced by a fresh random one.
    val cohort = prefs.getInt("rollout_cohort", -1).takeIf { it in 0..9_999 }
        ?: SecureRandom().nextInt(10_000).also { prefs.edit().putInt("rollout_cohort", it).apply() }
    app.updateClient.newBuilder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
        .newCall(
            Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("X-Replica-Update-Cohort", cohort.toString())
                .build(),
        )
        .execute()
        .use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Updates are unavailable. Try again later.")
            val body = response.body ?: throw IllegalStateException("Update unavailable.")
            // Update metadata is limited to 8 KiB.
            if (body.contentLength() > 8 * 1024) throw IllegalArgumentException("Update unavailable.")
            val source = body.source()
            source.run {
                // Buffering one byte past the limit shows an oversized body without reading all of
                // it.
                request(8 * 1024 + 1)
                if (buffer.size > 8 * 1024) throw IllegalArgumentException("Update unavailable.")
            }
            val text = source.readUtf8()
            // This compares characters, not bytes.
            if (text.length > 8 * 1024) throw IllegalArgumentException("Update unavailable.")
            val json = JSONObject(text)
            // A missing "available" key counts as false and gives null.
            if (!json.optBoolean("available")) return null
            if (json.optString("package") != "tz.co.julio.replica.manager") {
                throw IllegalArgumentException("Update unavailable.")
            }
            return parseAppRelease(json) ?: throw IllegalStateException("Update details are unavailable.")
        }
}
