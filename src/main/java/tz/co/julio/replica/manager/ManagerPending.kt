package tz.co.julio.replica.manager

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import kotlinx.serialization.json.JsonObject

/**
 * The payload is a ByteArray, so the generated equals compares it by reference.
 */
@Entity(tableName = "manager_outbox")
data class ManagerPending(
    @PrimaryKey val id: String,
    val owner: Int,
    val session: String,
    val business: String,
    val path: String,
    val method: String,
    val payload: ByteArray,
    val state: String,
    val error: String?,
    val created: Long,
) {
    /** The Queued actions screen's names: the state, the path below the business, the decrypted body (set by repository.pending()). */
    val status get() = state
    val operation get() = path.removePrefix("businesses/$business/")
    @Ignore var payloadJson: JsonObject = JsonObject(emptyMap())
}
