package tz.co.julio.replica.manager

/**
 * Storage for queued ManagerPending rows, addressed by id and listed per owner and session.
 */
interface ManagerOutboxDao {
    suspend fun put(row: ManagerPending)
    suspend fun list(owner: Int, session: String): List<ManagerPending>
    suspend fun remove(id: String)
    suspend fun state(id: String, state: String, error: String?)
    suspend fun clear()
}
