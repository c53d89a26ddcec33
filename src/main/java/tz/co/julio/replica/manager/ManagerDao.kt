package tz.co.julio.replica.manager

/**
 * Every call except clear and mediaBytes is narrowed by owner, and most also by scope.
 */
interface ManagerDao {
    suspend fun list(owner: Int, scope: String): List<ManagerRecord>

    suspend fun read(owner: Int, scope: String, key: String): ManagerRecord?

    suspend fun put(row: ManagerRecord)

    suspend fun remove(owner: Int, scope: String, key: String)

    suspend fun forget(owner: Int, scope: String)

    suspend fun clear()

    suspend fun scopeBytes(owner: Int, scope: String): Long

    suspend fun mediaBytes(owner: Int): Long
}
