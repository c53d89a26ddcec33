/*
 * Exercises ManagerRepository directly against the shared stub server, with no screen. Each test
 * instance resets the stub and builds a fresh in-memory Room database and a repository over the
 * app's vault. The tests cover sign-in and multi-factor verification, and the offline fallback to
 * the cached bootstrap record within its lease. They also cover the session ending after a refused
 * token, and token refresh ahead of expiry.
 */
package tz.co.julio.replica.manager

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tz.co.julio.replica.stub.ManagerStubServer

/** The data layer against the server replacement. */
@RunWith(ManagerTestRunner::class)
class ManagerRepositoryTest {
    /**
     * The stub is a process-wide singleton, so it is reset for each test instance.
     */
    private val server = ManagerStubServer.shared().apply { reset() }
    private val app = ApplicationProvider.getApplicationContext<ManagerApp>()
    /**
     * The Room data lives only in memory, for this test instance.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, ManagerDatabase::class.java).build()
    private val repository = ManagerRepository(app, db, ManagerVault(app))

    @Test
    fun signInStoresTheSessionAndAWrongPasswordIsRefused() = runBlocking {
        val failure = assertThrows(ManagerFailure::class.java) { runBlocking { repository.signIn("amina", "wrong") } }
        // A wrong password comes back as status 422 and leaves no stored connection.
        assertEquals(422, failure.status)
        assertNull(repository.connection())
        // An email identifier padded with spaces still signs in.
        val session = repository.signIn(" amina@example.com ", "amina-pass-1")
        // A second repository over the same vault reads the stored session back.
        val again = ManagerRepository(app, db, ManagerVault(app)).connection()
        assertEquals(session.getString("session_id"), again?.getString("session_id"))
        assertEquals("Amina Owner", again?.getJSONObject("user")?.getString("name"))
    }

    @Test
    fun mfaChallengeThenVerify() = runBlocking {
        // An account with multi-factor sign-in gets a challenge instead of a session; no
        // connection is stored until verifyMfa succeeds.
        val challenge = repository.signIn("baraka", "baraka-pass-2")
        assertTrue(challenge.optBoolean("mfa_required"))
        assertNull(repository.connection())
        repository.verifyMfa(challenge.getString("challenge"), server.authenticatorCode(2), recovery = false)
        assertEquals("Baraka Admin", repository.connection()?.getJSONObject("user")?.getString("name"))
    }

    @Test
    fun bootstrapFallsBackToTheCachedAccountOnlyWithinTheLease() = runBlocking {
        repository.signIn("amina", "amina-pass-1")
        // bootstrap returns the data with a flag, which is false when the data came from the
        // server.
        val (fresh, offline) = repository.bootstrap()
        assertFalse(offline)
        assertEquals(2, fresh.objects("businesses").size)
        server.offline = true
        // With the server offline, the cached copy is returned unchanged and flagged as offline.
        val (cached, stale) = repository.bootstrap()
        assertTrue(stale)
        assertEquals(fresh.toString(), cached.toString())
        // Sixteen minutes after the last verification the lease no longer vouches for access.
        val record = db.records().read(1, "account", "bootstrap")!!
        // Back-dates the record's verified time by 16 minutes, which is 960,000 ms.
        db.records().put(record.copy(verified = System.currentTimeMillis() - 16 * 60_000L))
        assertFalse(repository.cachedLease())
        // Once the lease has passed, bootstrap throws an IOException asking to reconnect instead
        // of returning the cache.
        val expired = assertThrows(IOException::class.java) { runBlocking { repository.bootstrap() } }
        assertEquals("Connect to the internet to verify your business access.", expired.message)
    }

    @Test
    fun aTokenRefusedTwiceEndsTheSessionAndWipesLocalRecords() = runBlocking {
        repository.signIn("amina", "amina-pass-1")
        repository.bootstrap()
        repository.draft("note", org.json.JSONObject().put("text", "kept"))
        assertNotNull(repository.draft("note"))
        server.revokeSessions(1)
        // After the server revokes the sessions, the call fails with 401, the stored connection is
        // cleared and the cached bootstrap record is deleted.
        val failure = assertThrows(ManagerFailure::class.java) { runBlocking { repository.call("bootstrap") } }
        assertEquals(401, failure.status)
        assertNull(repository.connection())
        assertNull(db.records().read(1, "account", "bootstrap"))
    }

    @Test
    fun anExpiringTokenIsRefreshed() = runBlocking {
        // A 10-second access lifetime is already under the 30-second margin right after sign-in.
        server.accessTtlSeconds = 10
        val first = repository.signIn("amina", "amina-pass-1")
        // Under 30 seconds remain, so the next call refreshes first.
        repository.call("bootstrap")
        val refreshed = repository.connection()!!
        // The refresh keeps the session id and replaces only the access token.
        assertEquals(first.getString("session_id"), refreshed.getString("session_id"))
        assertTrue(first.getString("access_token") != refreshed.getString("access_token"))
    }
}
