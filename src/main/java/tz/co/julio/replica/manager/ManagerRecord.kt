/*
 * A Room table row, unique per owner, scope and key, holding a byte payload.
 */
package tz.co.julio.replica.manager

import androidx.room.Entity

@Entity(tableName = "manager_records", primaryKeys = ["owner", "scope", "key"])
data class ManagerRecord(val owner: Int, val scope: String, val key: String, val payload: ByteArray, val verified: Long)
