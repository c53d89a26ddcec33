/*
 * Converts app release and delta download descriptors to and from JSON, with each toJson writing
 * the same keys its parser reads. Both parsers wrap all reads in runCatching, so a missing key or
 * wrong type yields null instead of an exception. parseAppRelease also drops deltas that fail
 * validation against the release's version code and full size.
 */
package tz.co.julio.replica.manager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Key names match those read by parseDelta, so the output parses back.
 */
fun DeltaDownload.toJson(): JSONObject = json(
    "from_code" to fromCode,
    "base_bytes" to baseBytes,
    "base_sha256" to baseSha256,
    "bytes" to bytes,
    "sha256" to sha256,
    "format" to format,
)

/** Parse one app-update delta descriptor defensively; malformed deltas yield null. */
fun parseDelta(data: JSONObject): DeltaDownload? = runCatching {
    DeltaDownload(
        fromCode = data.getInt("from_code"),
        baseBytes = data.getLong("base_bytes"),
        baseSha256 = data.getString("base_sha256"),
        bytes = data.getLong("bytes"),
        sha256 = data.getString("sha256"),
        format = data.getString("format"),
    )
}.getOrNull()

fun AppRelease.toJson(): JSONObject = json(
    "version" to version,
    "version_code" to code,
    "min_sdk" to minSdk,
    "bytes" to bytes,
    "sha256" to sha256,
    "changes" to JSONArray(changes.map { json("kind" to it.kind, "text" to it.text) }),
    "deltas" to JSONArray(deltas.map { it.toJson() }),
)

fun parseAppRelease(data: JSONObject): AppRelease? = runCatching {
    val code = data.getInt("version_code")
    // Read before the deltas because each delta is checked against this size and code; distinctBy
    // then keeps only the first delta per from_code.
    val fullBytes = data.getLong("bytes")
    // Deltas are optional: an oversized list is ignored and malformed or
    // invalid entries are dropped instead of failing the whole release.
    val deltas = data.optJSONArray("deltas")
        ?.takeIf { it.length() <= 3 }
        ?.objects()
        .orEmpty()
        .mapNotNull { parseDelta(it) }
        .filter { it.valid(code, fullBytes) }
        .distinctBy { it.fromCode }
    AppRelease(
        version = data.getString("version"),
        code = code,
        minSdk = data.getInt("min_sdk"),
        bytes = fullBytes,
        sha256 = data.getString("sha256"),
        changes = data.optJSONArray("changes")?.objects().orEmpty().map {
            // Unlike deltas, a change missing kind or text throws, so the whole release parses to
            // null.
            UpdateChange(it.getString("kind"), it.getString("text"))
        },
        deltas = deltas,
    ).takeIf { it.valid() }
}.getOrNull()
