package tz.co.julio.replica.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The mutex comes from the caller, so these outbox writes are serialized with any other code
 * locking the same instance.
 */
class ManagerRepository(private val db: ManagerDatabase, private val mutex: Mutex) {

    // Pending-entry operations run on the IO dispatcher under the repository mutex:
    // retrying and removing an outbox entry by its id.
    suspend fun retryPending(id: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock { db.outbox().state(id, "pending", null) }
    }

    suspend fun removePending(id: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock { db.outbox().remove(id) }
    }
}
