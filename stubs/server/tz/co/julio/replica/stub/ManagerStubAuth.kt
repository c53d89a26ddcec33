// Server replacement for the Manager API: sign-in (password, authenticator/recovery code, Google,
// authorization-code exchange), token sessions per device, refresh and recent-authentication checks.
package tz.co.julio.replica.stub

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

const val SESSION_ENDED = "Your Manager session has ended. Connect again."

class StubAuth(private val state: StubState) {
    /** Lifetime of an access token; tests may shorten it. */
    var accessTtlSeconds = 900L

    private class MfaChallenge(val user: Int, val device: Device, val expires: Instant)
    private class GoogleChallenge(val nonce: String, val device: Device, val expires: Instant)
    private class AuthorizationCode(val user: Int, val clientId: String, val redirectUri: String, val challenge: String, val expires: Instant)

    private val mfaChallenges = HashMap<String, MfaChallenge>()
    private val googleChallenges = HashMap<String, GoogleChallenge>()
    private val codes = HashMap<String, AuthorizationCode>()

    fun login(body: JSONObject): JSONObject {
        val identifier = body.optString("identifier").trim()
        val password = body.optString("password")
        if (identifier.isEmpty()) throw StubError(422, "Enter your Replica ID, email or phone.", mapOf("identifier" to "Enter your Replica ID, email or phone."))
        if (password.isEmpty()) throw StubError(422, "Enter your password.", mapOf("password" to "Enter your password."))
        val device = device(body)
        val account = state.find(identifier)
        if (account == null || !same(account.password, password)) throw StubError(422, "The Replica ID, email, phone or password is incorrect.")
        return begin(account, device)
    }

    fun mfa(body: JSONObject): JSONObject {
        val id = body.optString("challenge")
        val challenge = mfaChallenges[id]?.takeIf { Instant.now().isBefore(it.expires) }
            ?: throw StubError(422, "This sign-in has expired. Sign in again.")
        val account = state.account(challenge.user)
        val recovery = body.optString("recovery_code").trim().uppercase()
        if (recovery.isNotEmpty()) {
            if (!account.recoveryCodes.remove(recovery)) throw StubError(422, "This recovery code is not valid.")
        } else if (!validCode(account, body.optString("code"))) {
            throw StubError(422, "The authenticator code is incorrect.")
        }
        mfaChallenges.remove(id)
        return issue(account, challenge.device)
    }

    fun googleChallenge(body: JSONObject): JSONObject {
        val device = device(body)
        val id = token()
        val challenge = GoogleChallenge(token(), device, Instant.now().plusSeconds(300))
        googleChallenges[id] = challenge
        return JSONObject()
            .put("challenge", id)
            .put("nonce", challenge.nonce)
            .put("client_id", state.googleClientId)
            .put("expires_at", challenge.expires.toString())
    }

    /** Completes Google sign-in from an unsigned ID token whose payload carries email and nonce. */
    fun google(body: JSONObject): JSONObject {
        val challenge = googleChallenges.remove(body.optString("challenge"))?.takeIf { Instant.now().isBefore(it.expires) }
            ?: throw StubError(422, "This Google sign-in has expired. Try again.")
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(body.optString("id_token").split(".")[1]), Charsets.UTF_8))
        }.getOrNull()
        val audience = claims?.optString("aud").orEmpty()
        if (claims == null || claims.optString("nonce") != challenge.nonce || (audience.isNotEmpty() && audience != state.googleClientId)) {
            throw StubError(422, "The Google sign-in could not be verified. Try again.")
        }
        val account = state.findByEmail(claims.optString("email"))
            ?: throw StubError(422, "No Replica account uses this Google account.")
        return begin(account, challenge.device)
    }

    /** Redeems a one-time authorization code, checking client, redirect and the PKCE S256 verifier. */
    fun exchange(body: JSONObject): JSONObject {
        val code = codes.remove(body.optString("code"))
        if (code == null || !Instant.now().isBefore(code.expires) || code.clientId != body.optString("client_id") ||
            code.redirectUri != body.optString("redirect_uri") || !same(code.challenge, pkce(body.optString("code_verifier")))
        ) throw StubError(400, "This connection code is invalid or has expired. Start a new connection.")
        return issue(state.account(code.user), device(body))
    }

    /** Rotates the refresh token and issues a new access token for the same session. */
    fun refresh(body: JSONObject): JSONObject {
        val refresh = body.optString("refresh_token")
        val session = state.sessions.values.firstOrNull { refresh.isNotEmpty() && it.refreshToken == refresh && it.device.id == body.optString("device_id") }
            ?: throw StubError(401, SESSION_ENDED)
        return tokens(session)
    }

    /** The live session behind an "Authorization: Bearer …" header. */
    fun authenticate(authorization: String?): Session {
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim().orEmpty()
        val now = Instant.now()
        val session = state.sessions.values.firstOrNull { token.isNotEmpty() && it.accessToken == token && now.isBefore(it.accessExpires) }
            ?: throw StubError(401, SESSION_ENDED)
        session.lastSeen = now
        return session
    }

    /** Re-checks the password (and the authenticator code where MFA is on) and marks the session recently authenticated. */
    fun confirm(session: Session, body: JSONObject): JSONObject {
        val account = state.account(session.user)
        if (!same(account.password, body.optString("password"))) throw StubError(422, "The password is incorrect.", mapOf("password" to "The password is incorrect."))
        val code = body.optString("code").ifBlank { body.optString("mfa_code") }
        if (account.totpSecret != null && !validCode(account, code)) {
            throw StubError(422, "The authenticator code is incorrect.", mapOf("code" to "Enter the current code from your authenticator app."))
        }
        val now = Instant.now()
        session.confirmedAt = now
        return JSONObject().put("confirmed", true).put("confirmed_at", now.toString())
    }

    /** The account's current authenticator code. */
    fun currentCode(userId: Int): String =
        totp(state.account(userId).totpSecret ?: throw IllegalArgumentException("Account $userId has no authenticator"), Instant.now().epochSecond / 30)

    /** Password or Google sign-in: an MFA account gets a challenge, any other a token set. */
    private fun begin(account: Account, device: Device): JSONObject {
        if (account.totpSecret == null) return issue(account, device)
        val id = token()
        mfaChallenges[id] = MfaChallenge(account.id, device, Instant.now().plusSeconds(300))
        return JSONObject().put("mfa_required", true).put("challenge", id)
    }

    /** Starts a session on [device], replacing any session that device already had. */
    private fun issue(account: Account, device: Device): JSONObject {
        state.sessions.values.removeIf { it.device.id == device.id }
        val session = Session(UUID.randomUUID().toString(), account.id, device, Instant.now())
        state.sessions[session.id] = session
        return tokens(session)
    }

    private fun tokens(session: Session): JSONObject {
        session.accessToken = token()
        session.refreshToken = token()
        session.accessExpires = Instant.now().plusSeconds(accessTtlSeconds)
        return JSONObject()
            .put("access_token", session.accessToken)
            .put("refresh_token", session.refreshToken)
            .put("session_id", session.id)
            .put("expires_at", session.accessExpires.toString())
            .put("user", state.userJson(state.account(session.user)))
    }

    private fun device(body: JSONObject): Device {
        val id = body.optString("device_id").trim()
        if (id.isEmpty()) throw StubError(422, "This device could not be identified.", mapOf("device_id" to "A device id is required."))
        return Device(id, body.optString("device_name").trim().take(80).ifEmpty { "Unknown device" })
    }

    /** RFC 6238 check: a six-digit code for the current 30-second step or either neighbour. */
    private fun validCode(account: Account, code: String): Boolean {
        val secret = account.totpSecret ?: return false
        val step = Instant.now().epochSecond / 30
        val trimmed = code.trim()
        return trimmed.length == 6 && (step - 1..step + 1).any { same(totp(secret, it), trimmed) }
    }
}

private val random = SecureRandom()

private fun token(): String = ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

private fun same(a: String, b: String): Boolean = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

/** Base64url SHA-256 of the verifier, as PKCE S256 sends it. */
internal fun pkce(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

/** The six-digit HMAC-SHA1 code (RFC 4226 truncation) of a Base32 secret at time step [step]. */
internal fun totp(secret: String, step: Long): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(base32(secret), "HmacSHA1"))
    val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
    val offset = hash.last().toInt() and 0x0f
    val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
    return (binary % 1_000_000).toString().padStart(6, '0')
}

private fun base32(text: String): ByteArray {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val output = java.io.ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (char in text.uppercase().filter { it != '=' && !it.isWhitespace() }) {
        val value = alphabet.indexOf(char)
        require(value >= 0) { "Invalid Base32 secret" }
        buffer = (buffer shl 5) or value
        bits += 5
        if (bits >= 8) {
            bits -= 8
            output.write((buffer shr bits) and 0xff)
        }
    }
    return output.toByteArray()
}
