// Server replacement for the app update service: download/manager/latest describes the newest
// release, whose package file the server builds with its real size and SHA-256,
// download/manager/{code}.apk serves that file and download/manager/{code}-from-9.rpd.gz the delta
// (DeltaPatch's "rpd1" records, gzip-compressed) that turns the release-9 package into it.
package tz.co.julio.replica.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Random
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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

    /**
     * A release's package: a zip with the same program body for every release, the signing
     * certificate (SIGNER, the one key the app is signed with) and a manifest naming the version code.
     */
    private fun packageFile(code: Int): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            fun entry(name: String, data: ByteArray) {
                zip.putNextEntry(ZipEntry(name).apply { time = 0L }); zip.write(data); zip.closeEntry()
            }
            entry("classes.dex", ByteArray(96 * 1024).also { Random(9L).nextBytes(it) })
            entry("META-INF/CERT.RSA", SIGNER.toByteArray())
            entry("AndroidManifest.xml", "<manifest package=\"tz.co.julio.replica.manager\" android:versionCode=\"$code\" />".toByteArray())
        }
    }.toByteArray()

    /** rpd1: the shared start and end copied from the base, the bytes between them sent as they are. */
    private fun delta(base: ByteArray, target: ByteArray): ByteArray = ByteArrayOutputStream().also { bytes ->
        var start = 0
        while (start < minOf(base.size, target.size) && base[start] == target[start]) start++
        var end = 0
        while (end < minOf(base.size, target.size) - start && base[base.size - 1 - end] == target[target.size - 1 - end]) end++
        DataOutputStream(GZIPOutputStream(bytes)).use { out ->
            out.write("RPD1".toByteArray()); out.writeLong(base.size.toLong()); out.writeLong(target.size.toLong())
            out.write(digest(base)); out.write(digest(target))
            if (start > 0) { out.writeByte(1); out.writeLong(0); out.writeLong(start.toLong()) }
            if (target.size - end > start) { out.writeByte(2); out.writeLong((target.size - end - start).toLong()); out.write(target, start, target.size - end - start) }
            if (end > 0) { out.writeByte(1); out.writeLong((base.size - end).toLong()); out.writeLong(end.toLong()) }
            out.writeByte(0)
        }
    }.toByteArray()

    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun sha256(bytes: ByteArray) = digest(bytes).joinToString("") { "%02x".format(it) }

    fun answer(path: List<String>): MockResponse {
        val name = path.getOrNull(2)
        if (path.size != 3 || path[0] != "download" || path[1] != "manager" || name == null) return MockResponse().setResponseCode(404)
        if (name == "latest") {
            val bytes = packageFile(latestCode)
            val deltas = JSONArray()
            if (latestCode > 9) {
                val base = packageFile(9)
                val patch = delta(base, bytes)
                deltas.put(JSONObject().put("from_code", 9).put("base_bytes", base.size).put("base_sha256", sha256(base))
                    .put("bytes", patch.size).put("sha256", sha256(patch)).put("format", "rpd1"))
            }
            val release = JSONObject().put("available", true).put("package", "tz.co.julio.replica.manager")
                .put("version", "1.0.$latestCode").put("version_code", latestCode).put("min_sdk", 26)
                .put("bytes", bytes.size).put("sha256", sha256(bytes))
                .put("changes", JSONArray().put(JSONObject().put("kind", "new").put("text", "Release $latestCode of Replica Manager.")))
                .put("deltas", deltas)
            return MockResponse().setHeader("Content-Type", "application/json").setBody(release.toString())
        }
        Regex("([0-9]+)-from-9\\.rpd\\.gz").matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()?.let { code ->
            if (code != latestCode || code <= 9) return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(delta(packageFile(9), packageFile(code))))
        }
        val code = Regex("([0-9]+)\\.apk").matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()
            ?.takeIf { it == latestCode } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(packageFile(code)))
    }

    companion object {
        val RELEASE: Int = Integer.getInteger("manager.stub.release", 9)

        /** The certificate the app's releases are signed with (the phone's stand-in signs the installed app with it too). */
        const val SIGNER = "Replica Manager release key"
    }
}
