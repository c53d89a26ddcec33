package tz.co.julio.replica.manager

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ManagerRepository(private val db: ManagerDatabase, private val vault: ManagerVault, private val mutex: Mutex) {
    // Loads local state, fetches the remote account, clears stale local tables when the businesses
    // change, caches the fresh account, and falls back to the cached lease when the network fails.
    suspend fun bootstrap(): Pair<JSONObject, Boolean> = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            val employeeId = owner()
            require(employeeId > 0)
            try {
                val account = request("bootstrap")
                val dao = db.records()
                val currentRecord = dao.read(employeeId, "account", "bootstrap")
                val currentAccount = currentRecord?.let { JSONObject(vault.decrypt(it.payload)) }
                // With no cached account nothing is cleared; any change in a business id, role or
                // permission list wipes the other cached tables.
                if (currentAccount != null && businessKeys(currentAccount) != businessKeys(account)) {
                    dao.forget(employeeId, "api")
                    dao.forget(employeeId, "media")
                    dao.forget(employeeId, "draft")
                    dao.forget(employeeId, "upload")
                    dao.forget(employeeId, "upload-bytes")
                }
                dao.put(ManagerRecord(employeeId, "account", "bootstrap", vault.encrypt(account.toString()), System.currentTimeMillis()))
                // false marks a fresh fetch; the fallback returns true.
                account to false
            } catch (error: IOException) {
                // A ManagerFailure below 500 is a definite rejection and is rethrown; only 5xx and
                // other I/O failures may use the cached account.
                if (error is ManagerFailure && error.status < 500) throw error
                val cached = db.records().read(employeeId, "account", "bootstrap")
                // A missing record or expired lease means access cannot be vouched for offline.
                if (cached == null || !ManagerSecurity.leaseValid(cached.verified, System.currentTimeMillis()))
                    throw IOException("Connect to the internet to verify your business access.", error)
                JSONObject(vault.decrypt(cached.payload)) to true
            }
        }
    }

    // Sorted "id:role:permissions" keys of the account's businesses, used to detect access changes.
    private fun businessKeys(account: JSONObject?): List<String>? =
        account?.objects("businesses")?.map { business ->
            "${business.optString("id")}:${business.optString("role")}:${business.optJSONArray("permissions")?.toString()}"
        }?.sorted()
}
