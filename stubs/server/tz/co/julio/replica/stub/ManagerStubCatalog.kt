// Server replacement for the Manager API, catalogue and media part: listing writes (media ids checked
// and resolved, delete with its version), stock adjustments, the media library per purpose with its
// allowance, states and scan status, media transfers (start, chunks, complete) that store the bytes,
// media/{id} status and media/{id}/file serving them, retry of a failed item and delete of unused ones.
package tz.co.julio.replica.stub

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps three in-memory stores for the lifetime of the object: media rows, their bytes keyed by
 * media id, and open transfers keyed by a random id and bound to the user who started them. An
 * upload must go start, then chunk (as often as needed), then complete. Complete hashes the
 * gathered bytes with SHA-256 and drops the transfer before comparing size and checksum, so a
 * damaged upload has to start again. The new row stays processing until status is asked, which
 * turns it ready, or failed when its bytes are missing or empty. Listing writes and deletes reach
 * the product rows through the workspace, and usedBy links media back to them by id.
 */
class StubCatalog(private val state: StubState, private val workspace: StubWorkspace) {
    private class Transfer(val id: String, val business: String, val user: Int, val meta: JSONObject, val bytes: Buffer = Buffer())

    private val media = mutableListOf<JSONObject>()
    private val files = HashMap<String, ByteArray>()
    private val transfers = HashMap<String, Transfer>()

    /** A listing write: media_ids must name ready, clean media of the business (at most five); they are stored as the media rows. */
    fun saveProduct(session: Session, business: String, id: String?, body: JSONObject): JSONObject {
        val ids = body.optJSONArray("media_ids")?.strings().orEmpty()
        if (ids.size > 5) throw StubError(422, "Use at most five media.", mapOf("media_ids" to "Use at most five media."))
        val rows = ids.map { wanted -> media.firstOrNull { it.getString("id") == wanted && it.getString("business_id") == business && it.getString("state") == "ready" } ?: throw StubError(422, "A media item is not ready.", mapOf("media_ids" to "Only ready media can be attached.")) }
        val saved = workspace.save(session, business, "products", id, body.put("media", JSONArray(rows)))
        val record = saved.getJSONObject("record")
        if (record.optString("slug").isBlank()) record.put("slug", record.getString("title").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + "-" + record.getString("id").take(6))
        return saved
    }

    fun deleteProduct(session: Session, business: String, id: String, body: JSONObject): JSONObject {
        workspace.access(session, business, "catalog.write")
        val rows = workspace.rows(business, "products")
        val current = rows.firstOrNull { it.getString("id") == id } ?: throw StubError(404, "This record was not found.")
        if (body.optLong("version", -1) != current.getLong("version")) throw StubError(409, "Someone changed this listing. Refresh to see the latest version.")
        rows.remove(current)
        state.addActivity(business, "products_deleted", "${state.account(session.user).name} deleted ${current.optString("title")}.")
        return JSONObject().put("deleted", id)
    }

    /** Adds [change] to one variant's (or, without variants, the listing's) available stock; the result may not go below zero. */
    fun adjustStock(session: Session, business: String, id: String, body: JSONObject): JSONObject {
        workspace.access(session, business, "inventory.write")
        val current = workspace.rows(business, "products").firstOrNull { it.getString("id") == id } ?: throw StubError(404, "This record was not found.")
        if (body.optLong("version", -1) != current.getLong("version")) throw StubError(409, "Someone changed this stock. Refresh to see the latest numbers.")
        val change = body.opt("change") as? Int ?: throw StubError(422, "Enter a whole number.", mapOf("change" to "Enter a whole number, such as 5 or -2."))
        val reason = body.optString("reason").trim().ifEmpty { throw StubError(422, "Say why the stock changed.", mapOf("reason" to "Say why the stock changed.")) }
        val variant = current.optJSONArray("variants")?.objects()?.firstOrNull { it.getString("id") == body.optString("variant_id") }
        val target = variant ?: current
        val field = if (variant != null) "available" else "stock"
        if (target.optInt(field) + change < 0) throw StubError(422, "Stock cannot go below zero.", mapOf("change" to "Stock cannot go below zero."))
        target.put(field, target.optInt(field) + change)
        current.put("version", current.getLong("version") + 1)
        val label = "${current.optString("title")}${variant?.let { " (${it.optString("name")})" }.orEmpty()} · ${if (change > 0) "+" else ""}$change"
        workspace.add(business, "stock-movements", JSONObject().put("label", label).put("reason", reason))
        state.addActivity(business, "stock_adjusted", "${state.account(session.user).name} adjusted stock: $label.")
        return JSONObject().put("record", current)
    }

    /** The stock records: one per variant (or per listing without variants) of the physical listings, with its signal and days of cover. */
    fun inventory(session: Session, business: String): JSONObject {
        workspace.access(session, business, "catalog.read")
        val records = workspace.rows(business, "products").filter { it.optString("kind") == "product" }.flatMap { product ->
            val variants = product.optJSONArray("variants")?.objects().orEmpty()
            val base = { id: String -> JSONObject().put("id", id).put("product_id", product.getString("id")).put("title", product.getString("title")).put("version", product.getLong("version")) }
            if (variants.isEmpty()) listOf(base(product.getString("id")).put("name", "").put("available", product.optInt("stock")).put("reserved", 0).put("sold", 0).put("low_stock", product.optInt("low_stock_at", 2)))
            else variants.map { v -> base(v.getString("id")).put("variant_id", v.getString("id")).put("name", v.optString("name")).put("available", v.optInt("available")).put("reserved", v.optInt("reserved")).put("sold", v.optInt("sold")).put("low_stock", v.optInt("low_stock", 2)) }
        }.onEach { r ->
            val available = r.getInt("available"); val sold = r.remove("sold") as Int
            r.put("signal", when { available == 0 -> "out"; available <= r.getInt("low_stock") -> "low"; else -> "ok" }).put("sold_30_days", sold)
            r.put("days_of_cover", if (sold > 0) Math.round(available * 300.0 / sold) / 10.0 else JSONObject.NULL)
        }
        return JSONObject().put("records", JSONArray(records))
    }

    /** The business's library (one purpose, or all) newest first, with the bytes used against the allowance. */
    fun library(session: Session, business: String, purpose: String?): JSONObject {
        workspace.access(session, business, "catalog.read")
        val rows = media.filter { it.getString("business_id") == business && (purpose == null || it.getString("purpose") == purpose) }.asReversed()
        val used = media.filter { it.getString("business_id") == business }.sumOf { it.getLong("byte_size") }
        return JSONObject().put("media", JSONArray(rows.map { withUse(it) })).put("bytes", used).put("allowance_bytes", ALLOWANCE)
    }

    fun start(session: Session, body: JSONObject): JSONObject {
        val business = body.optString("business_id")
        workspace.access(session, business, "catalog.write")
        val errors = LinkedHashMap<String, String>()
        val mime = body.optString("mime")
        if (!Regex("(image|video|audio)/[a-z0-9.+-]+|application/pdf").matches(mime)) errors["mime"] = "Upload a photo, video, audio file or PDF."
        if (body.optString("purpose") !in PURPOSES) errors["purpose"] = "Choose where the file is used."
        val size = body.optLong("byte_size")
        if (size !in 1..MAX_FILE) errors["byte_size"] = "Files may be up to 15 MB."
        if (!Regex("[a-f0-9]{64}").matches(body.optString("sha256"))) errors["sha256"] = "The file's checksum is missing."
        if (errors.isNotEmpty()) throw StubError(422, errors.values.first(), errors)
        val used = media.filter { it.getString("business_id") == business }.sumOf { it.getLong("byte_size") }
        if (used + size > ALLOWANCE) throw StubError(422, "Your storage allowance is full. Delete unused media first.")
        val transfer = Transfer(UUID.randomUUID().toString(), business, session.user, body)
        transfers[transfer.id] = transfer
        return JSONObject().put("transfer", JSONObject().put("id", transfer.id).put("chunk_size", CHUNK))
    }

    /** The next part of the file, appended in the order it arrives. */
    fun chunk(session: Session, id: String, bytes: Buffer): JSONObject {
        val transfer = transfer(session, id)
        if (transfer.bytes.size + bytes.size > transfer.meta.getLong("byte_size")) throw StubError(422, "The file is larger than announced.")
        transfer.bytes.writeAll(bytes)
        return JSONObject().put("received", transfer.bytes.size)
    }

    fun complete(session: Session, id: String, origin: String): JSONObject {
        val transfer = transfer(session, id)
        val bytes = transfer.bytes.readByteArray()
        val sum = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        transfers.remove(id)
        if (bytes.size.toLong() != transfer.meta.getLong("byte_size") || sum != transfer.meta.getString("sha256")) throw StubError(422, "The file arrived damaged. Upload it again.")
        val mime = transfer.meta.getString("mime")
        val row = JSONObject().put("id", UUID.randomUUID().toString()).put("business_id", transfer.business).put("purpose", transfer.meta.getString("purpose"))
            .put("kind", mime.substringBefore('/').let { if (it == "application") "document" else it }).put("mime", mime)
            .put("file_name", transfer.meta.optString("file_name")).put("byte_size", bytes.size).put("state", "processing").put("scan_status", "pending")
            .put("retained_reference", JSONObject.NULL).put("created_at", Instant.now().toString())
        row.put("url", "${origin}api/manager/v1/media/${row.getString("id")}/file").put("thumbnail_url", JSONObject.NULL)
        files[row.getString("id")] = bytes
        media.add(row)
        state.addActivity(transfer.business, "media_uploaded", "${state.account(session.user).name} uploaded ${row.optString("file_name")}.")
        return JSONObject().put("media", row)
    }

    /** A status check: a processing item is scanned and prepared by the time it is asked about (an empty file fails). */
    fun status(session: Session, id: String): JSONObject {
        val row = item(session, id, "catalog.read")
        if (row.getString("state") == "processing") {
            if (files[id]?.isEmpty() != false) row.put("state", "failed").put("failure_reason", "The file could not be read.")
            else row.put("state", "ready").put("scan_status", "clean")
        }
        return JSONObject().put("media", withUse(row))
    }

    fun retry(session: Session, id: String): JSONObject {
        val row = item(session, id, "catalog.write")
        if (row.getString("state") != "failed") throw StubError(409, "Only a failed item can be retried.")
        return JSONObject().put("media", row.put("state", "processing").put("scan_status", "pending").put("failure_reason", JSONObject.NULL))
    }

    /** Deletes an item no listing uses and no conversation retains. */
    fun delete(session: Session, business: String, id: String): JSONObject {
        val row = item(session, id, "catalog.write")
        if (row.getString("business_id") != business) throw StubError(404, "This media was not found.")
        if (!row.isNull("retained_reference")) throw StubError(409, "Conversation history keeps this file.")
        if (usedBy(row) != null) throw StubError(409, "A listing uses this file. Remove it from ${usedBy(row)} first.")
        media.remove(row); files.remove(id)
        return JSONObject().put("deleted", id)
    }

    /** The stored bytes of a media item, for an authorised member of its business. */
    fun file(session: Session, id: String): MockResponse {
        val row = item(session, id, "catalog.read")
        return MockResponse().setHeader("Content-Type", row.getString("mime")).setBody(Buffer().write(files.getValue(id)))
    }

    private fun usedBy(row: JSONObject) = workspace.rows(row.getString("business_id"), "products")
        .firstOrNull { product -> product.optJSONArray("media")?.objects().orEmpty().any { it.optString("id") == row.getString("id") } }?.optString("title")

    private fun withUse(row: JSONObject) = JSONObject(row.toString()).put("used_by", usedBy(row) ?: JSONObject.NULL)

    private fun item(session: Session, id: String, permission: String): JSONObject {
        val row = media.firstOrNull { it.getString("id") == id } ?: throw StubError(404, "This media was not found.")
        workspace.access(session, row.getString("business_id"), permission)
        return row
    }

    private fun transfer(session: Session, id: String) = transfers[id]?.takeIf { it.user == session.user } ?: throw StubError(404, "This upload was not found.")

    private companion object {
        const val CHUNK = 262_144
        const val MAX_FILE = 15L * 1_048_576
        const val ALLOWANCE = 256L * 1_048_576
        val PURPOSES = setOf("catalog", "brand", "branding", "conversation", "verification")
    }
}
