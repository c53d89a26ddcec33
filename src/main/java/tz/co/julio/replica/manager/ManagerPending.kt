package tz.co.julio.replica.manager

import androidx.room.Entity
import androidx.room.PrimaryKey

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
)
