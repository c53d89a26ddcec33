// Server replacement for the app update service: download/manager/latest describes the newest
// release, whose package file the server builds with its real size and SHA-256, and
// download/manager/{code}.apk serves that file.
package tz.co.julio.replica.stub

import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubUpdates {
    /**
     * The newest published version code (system property manager.stub.release, default 9): the
     * installed app is 9, so 9 or less answers "up to date".
     */
    @Volatile var latestCode = RELEASE

    private fun packageFile(code: Int): ByteArray = "Replica Manager release $code\n".repeat(4096).toByteArray()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun answer(path: List<String>): MockResponse {
        val name = path.getOrNull(2)
        if (path.size != 3 || path[0] != "download" || path[1] != "manager" || name == null) return MockResponse().setResponseCode(404)
        if (name == "latest") {
            val bytes = packageFile(latestCode)
            val release = JSONObject().put("available", true).put("package", "tz.co.julio.replica.manager")
                .put("version", "1.0.$latestCode").put("version_code", latestCode).put("min_sdk", 26)
                .put("bytes", bytes.size).put("sha256", sha256(bytes))
                .put("changes", JSONArray().put(JSONObject().put("kind", "new").put("text", "Release $latestCode of Replica Manager.")))
                .put("deltas", JSONArray())
            return MockResponse().setHeader("Content-Type", "application/json").setBody(release.toString())
        }
        val code = Regex("([0-9]+)\\.apk").matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()
            ?.takeIf { it == latestCode } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(packageFile(code)))
    }

    companion object {
        val RELEASE: Int = Integer.getInteger("manager.stub.release", 9)
    }
}
