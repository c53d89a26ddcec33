/*
 * Helpers for sign-in and leases. They make a random verifier and its SHA-256 challenge, check a
 * callback URI against the expected one within six minutes, and check a fifteen-minute lease.
 */
package tz.co.julio.replica.manager

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object ManagerSecurity {
    private val random = SecureRandom()
    /**
     * 32 random bytes encode to 43 unpadded Base64url characters.
     */
    fun nonce(): String = ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
    fun challenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
    )
    /**
     * If either URI fails to parse, the result is false. The query is not compared, and state only
     * has to be non-null.
     */
    fun validCallback(value: String, expected: String, state: String?, created: Long, now: Long): Boolean = runCatching {
        val actual = URI(value)
        val expectedUri = URI(expected)
        actual.scheme == "https" && actual.host == expectedUri.host &&
            actual.rawPath == expectedUri.rawPath && actual.port == expectedUri.port &&
            actual.userInfo == null && actual.fragment == null && state != null &&
            now >= created && now - created <= 6 * 60 * 1_000L
    }.getOrDefault(false)
    /**
     * A verified value of zero or less means the lease was never verified. For example,
     * verified=1000 and now=901000 is exactly 900000 ms, so the lease is still valid.
     */
    fun leaseValid(verified: Long, now: Long): Boolean =
        verified > 0 && now >= verified && now - verified <= 15 * 60 * 1_000L
}
