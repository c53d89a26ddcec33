package tz.co.julio.replica.manager

/**
 * Generated equals and hashCode compare payload by array reference, not by contents.
 */
data class ManagerRecord(val owner: Int, val scope: String, val key: String, val payload: ByteArray, val verified: Long)
