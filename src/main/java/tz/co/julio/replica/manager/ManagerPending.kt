package tz.co.julio.replica.manager

/**
 * The payload is a ByteArray, so the generated equals compares it by reference.
 */
data class ManagerPending(
    val id: String,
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
