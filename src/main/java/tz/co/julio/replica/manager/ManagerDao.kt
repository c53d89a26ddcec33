/*
 * Room data-access interface for manager_records rows addressed by owner, scope and key; put
 * replaces any row it conflicts with, and the two byte queries total payload lengths.
 */
package tz.co.julio.replica.manager

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Every call except clear is narrowed by owner, and most also by the scope given; mediaBytes
 * counts the owner's media scope.
 */
@Dao
interface ManagerDao {
    /**
     * Rows come back ordered by the verified column in descending order.
     */
    @Query("SELECT * FROM manager_records WHERE owner = :owner AND scope = :scope ORDER BY verified DESC")
    suspend fun list(owner: Int, scope: String): List<ManagerRecord>

    /**
     * Returns null when no row matches all three of owner, scope and key.
     */
    @Query("SELECT * FROM manager_records WHERE owner = :owner AND scope = :scope AND `key` = :key")
    suspend fun read(owner: Int, scope: String, key: String): ManagerRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: ManagerRecord)

    @Query("DELETE FROM manager_records WHERE owner = :owner AND scope = :scope AND `key` = :key")
    suspend fun remove(owner: Int, scope: String, key: String)

    @Query("DELETE FROM manager_records WHERE owner = :owner AND scope = :scope")
    suspend fun forget(owner: Int, scope: String)

    @Query("DELETE FROM manager_records")
    suspend fun clear()

    /**
     * SUM over zero rows yields NULL, so COALESCE makes an empty scope report 0 rather than null;
     * for BLOB payloads LENGTH counts bytes.
     */
    @Query("SELECT COALESCE(SUM(LENGTH(payload)), 0) FROM manager_records WHERE owner = :owner AND scope = :scope")
    suspend fun scopeBytes(owner: Int, scope: String): Long

    /**
     * Gives the same result as scopeBytes(owner, "media").
     */
    @Query("SELECT COALESCE(SUM(LENGTH(payload)), 0) FROM manager_records WHERE owner = :owner AND scope = 'media'")
    suspend fun mediaBytes(owner: Int): Long
}
