/*
 * Checks the pure rules beneath the session and workspace screens by calling them directly with
 * fixed inputs: the code challenge, callback and lease checks, push routing and deep links, amount
 * reading and writing, server failure bodies, and request stage names. Each check asserts either a
 * returned value or an IllegalArgumentException. No screen or repository is involved, so each
 * rule's edge cases are pinned down on their own.
 */
package tz.co.julio.replica.manager

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the session and workspace jobs rest on. */
@RunWith(ManagerTestRunner::class)
class ManagerRulesTest {
    /**
     * The session the push checks expect; a link opened for an id that differs only in its first
     * digit yields null, so the match is on the exact id.
     */
    private val session = "0b8f4d9e-6f1c-4d8a-9c3e-2a7b5d1e4f60"
    /**
     * The business id in the push data; the same id upper-cased is refused, so the comparison is
     * on the exact lowercase text.
     */
    private val business = "f2c18f5b-e13a-4ca6-85b6-0cb8b0c41ae1"

    @Test
    fun security() {
        // RFC 7636's example verifier and challenge.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", ManagerSecurity.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        val expected = "https://localhost:8443/manager/callback"
        // Going by these cases, the arguments are the received URL, the expected callback, the
        // expected state, the start and now: six minutes after the start still passes (1,000 to
        // 361,000 ms), one millisecond more fails, another host fails, and a callback without
        // state fails against a null expected state.
        assertTrue(ManagerSecurity.validCallback("$expected?code=a&state=s", expected, "s", 1_000, 1_000 + 6 * 60_000))
        assertFalse(ManagerSecurity.validCallback("$expected?code=a&state=s", expected, "s", 1_000, 1_001 + 6 * 60_000))
        assertFalse(ManagerSecurity.validCallback("https://elsewhere:8443/manager/callback", expected, "s", 1_000, 2_000))
        assertFalse(ManagerSecurity.validCallback("$expected?code=a", expected, null, 1_000, 2_000))
        // The lease holds for exactly fifteen minutes: 1,000 + 900,000 passes and 1,001 + 900,000
        // fails; a start of 0 fails, and so does a now earlier than the start.
        assertTrue(ManagerSecurity.leaseValid(1_000, 1_000 + 15 * 60_000))
        assertFalse(ManagerSecurity.leaseValid(1_000, 1_001 + 15 * 60_000))
        assertFalse(ManagerSecurity.leaseValid(0, 1))
        assertFalse(ManagerSecurity.leaseValid(2_000, 1_000))
    }

    @Test
    fun pushRouting() {
        // A complete payload; each refusal below changes one key through map plus, which replaces
        // that key's value.
        val data = mapOf(
            "type" to "manager-event", "application_id" to ManagerPushRouting.APP, "session_id" to session,
            "recipient" to "7", "event_id" to "42", "business_id" to business,
        )
        assertEquals(ManagerPushRoute(session, "42", business, 7), ManagerPushRouting.parse(data, session, 7))
        // Recipient 8 against "7" in the data gives null, so the payload's recipient must equal
        // the one passed in.
        assertNull(ManagerPushRouting.parse(data, session, 8))
        // Event ids must be plain decimal with no leading zero, and a 19-digit value beyond Long's
        // range is refused too.
        assertNull(ManagerPushRouting.parse(data + ("event_id" to "042"), session, 7))
        assertNull(ManagerPushRouting.parse(data + ("event_id" to "9999999999999999999"), session, 7))
        assertNull(ManagerPushRouting.parse(data + ("business_id" to business.uppercase()), session, 7))
        // open gives back the event id only for the same session and the link exactly as built, so
        // an added query string yields null.
        val link = ManagerPushRouting.link(session, "42")
        assertEquals("42", ManagerPushRouting.open(link, session))
        assertNull(ManagerPushRouting.open(link, "1b8f4d9e-6f1c-4d8a-9c3e-2a7b5d1e4f60"))
        assertNull(ManagerPushRouting.open("$link?x=1", session))
    }

    @Test
    fun amounts() {
        // minor returns hundredths: a currency prefix is dropped, a comma before exactly three
        // digits groups thousands ("1,000" is 100,000) while one before one or two digits is the
        // decimal mark ("12,5" is 1,250), and spaces group too.
        assertEquals(1_000_050L, minor("TZS 10,000.50"))
        assertEquals(1_250L, minor("12,5"))
        assertEquals(100_000L, minor("1,000"))
        assertEquals(1_000_050L, minor("tsh 10 000,50"))
        // Three decimals, a sign, or a value too large all throw rather than being rounded,
        // clamped or wrapped.
        assertThrows(IllegalArgumentException::class.java) { minor("10.505") }
        assertThrows(IllegalArgumentException::class.java) { minor("-5") }
        assertThrows(IllegalArgumentException::class.java) { minor("99999999999999999999") }
        // managerWhole takes comma or space grouping and, unlike minor, a minus sign; a fraction
        // or an overflowing value throws.
        assertEquals(1_000L, managerWhole("1,000"))
        assertEquals(-1_000L, managerWhole("-1 000"))
        assertThrows(IllegalArgumentException::class.java) { managerWhole("1.5") }
        assertThrows(IllegalArgumentException::class.java) { managerWhole("99999999999999999999") }
        // money writes what minor reads back.
        assertEquals("10,000.50", money(1_000_050))
        // A whole amount is written without decimals, and formatting then reading gives back the
        // same minor units.
        assertEquals("10,000", money(1_000_000))
        assertEquals(1_000_050L, minor(money(1_000_050)))
    }

    @Test
    fun responseFailures() {
        // Field errors may be an array or a single string; the first array entry or the string
        // becomes each field's message, and the first field's message replaces the body's
        // top-level one.
        val fields = managerResponseFailure(422, JSONObject("""{"message":"Invalid","errors":{"name":["Name is required."],"price":"Too low"}}"""), "fallback")
        assertEquals(422, fields.status)
        assertEquals("Name is required.", fields.message)
        assertEquals(mapOf("name" to "Name is required.", "price" to "Too low"), fields.fields)
        // An empty field message leaves the body's own message in place.
        assertEquals("Invalid", managerResponseFailure(409, JSONObject("""{"message":"Invalid","errors":{"name":[""]}}"""), "fallback").message)
        // With no message in the body, the caller's fallback is used.
        assertEquals("fallback", managerResponseFailure(500, JSONObject(), "fallback").message)
    }

    @Test
    fun networkStages() {
        // forPath names the stage from the path below the API base: transfer start, a transfer's
        // chunks, its completion, one media segment, and anything else, such as a deeper media
        // path or bootstrap, as a plain API call.
        assertEquals(ManagerNetworkStage.TRANSFER_START, ManagerNetworkStage.forPath("media-transfers"))
        assertEquals(ManagerNetworkStage.TRANSFER_CHUNK, ManagerNetworkStage.forPath("media-transfers/abc/chunks"))
        assertEquals(ManagerNetworkStage.TRANSFER_COMPLETE, ManagerNetworkStage.forPath("media-transfers/abc/complete"))
        assertEquals(ManagerNetworkStage.MEDIA_STATUS, ManagerNetworkStage.forPath("media/12-ab"))
        assertEquals(ManagerNetworkStage.API, ManagerNetworkStage.forPath("media/a/b"))
        assertEquals(ManagerNetworkStage.API, ManagerNetworkStage.forPath("bootstrap"))
        // The origin must be plain HTTPS.
        assertThrows(IllegalArgumentException::class.java) { ManagerNetwork.base("http://localhost:8443/") }
        // An HTTPS origin that carries a path is refused as well, so base accepts only scheme,
        // host and port.
        assertThrows(IllegalArgumentException::class.java) { ManagerNetwork.base("https://localhost:8443/api/") }
    }
}
