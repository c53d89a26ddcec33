/*
 * Provides Room access to the manager_outbox table of ManagerPending rows. put inserts a row or
 * overwrites one with the same id. list returns one owner's rows for a session, oldest created
 * first. state records a status and error on one row, and remove and clear delete one row or all
 * of them.
 */
package tz.co.julio.replica.manager

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ManagerOutboxDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: ManagerPending)
    @Query("SELECT * FROM manager_outbox WHERE owner = :owner AND session = :session ORDER BY created")
    suspend fun list(owner: Int, session: String): List<ManagerPending>
    @Query("DELETE FROM manager_outbox WHERE id = :id")
    suspend fun remove(id: String)
    @Query("UPDATE manager_outbox SET state = :state, error = :error WHERE id = :id")
    suspend fun state(id: String, state: String, error: String?)
    @Query("DELETE FROM manager_outbox")
    suspend fun clear()
}
