package tz.co.julio.replica.manager

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Suspending operations that stage, store and read pending uploads for the current session.
class ManagerRepository private constructor(
    private val db: ManagerDatabase,
    private val vault: ManagerVault
) {
    private val mutex = Mutex()
    @Volatile private var session: JSONObject? = null

    suspend fun stagedUploads(business: String): List<JSONObject> = withContext(Dispatchers.IO) {
        // Holding the mutex keeps the budget check and puts of concurrent calls from interleaving.
        mutex.withLock {
            load()
            db.records().list(owner(), "upload")
                .map { JSONObject(vault.decrypt(it.payload)) }
                .filter {
                    // With no session loaded, nothing matches, so the list is empty.
                    it.optString("business") == business &&
                        it.optString("session") == session?.optString("session_id")
                }
        }
    }

    suspend fun stageUpload(value: JSONObject, bytes: ByteArray? = null): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            require(owner() > 0 && value.optString("session") == session?.optString("session_id")) {
                "Upload belongs to a different session."
            }
            val key = value.getString("key")
            // Only 64 lowercase hex characters pass; uppercase is rejected.
            require(Regex("[a-f0-9]{64}").matches(key))
            // Raw bytes are stored separately, within a per-upload and per-scope size budget.
            bytes?.let { supplied ->
                require(supplied.size <= 15728640)
                // Counts twice the new size against the 64 MiB scope total, so a 15 MiB upload
                // needs 30 MiB still unused.
                require(db.records().scopeBytes(owner(),"upload-bytes")+supplied.size.toLong()*2<=67108864){"Finish or remove another saved upload in Media & storage first."}
                // Bytes are written before the upload record, so a failure between the two puts
                // leaves bytes without a matching upload.
                db.records().put(ManagerRecord(owner(),"upload-bytes",key,vault.encrypt(Base64.encodeToString(supplied,Base64.NO_WRAP)),System.currentTimeMillis()))
            }
            db.records().put(
                ManagerRecord(owner(), "upload", key, vault.encrypt(value.toString()), System.currentTimeMillis())
                )
        }
    }

    suspend fun stagedUpload(key: String): JSONObject? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // An upload from another session returns null, like a missing key.
            load(); db.records().read(owner(), "upload", key)?.let { JSONObject(vault.decrypt(it.payload)).takeIf { value -> value.optString("session") == session?.optString("session_id") } }
        }
    }

}
